// Stand-in for the maker's account SDK, a sign-in service that can't be had here: it keeps the
// linked account id in the app's SharedPreferences, with no server behind it.
package com.renrarex.peas

import android.content.Context
import java.util.UUID

class Activation(context: Context) {
    private val prefs = context.getSharedPreferences("peas_activation", Context.MODE_PRIVATE)

    /** The linked account, or null while the watch is not linked. */
    val accountId: String? get() = prefs.getString(KEY_ACCOUNT_ID, null)

    val isActivated: Boolean get() = accountId != null

    /** Makes a new random account id and links it. */
    suspend fun createAccount(): Result = store(UUID.randomUUID().toString())

    /** Links the account whose code the user typed. */
    suspend fun link(code: String): Result = store(code)

    private fun store(accountId: String): Result {
        prefs.edit().putString(KEY_ACCOUNT_ID, accountId).apply()
        return Result.Ok(accountId)
    }

    sealed class Result {
        data class Ok(val accountId: String) : Result()
        data class Failed(val message: String) : Result()
    }

    private companion object {
        const val KEY_ACCOUNT_ID = "account_id"
    }
}
