/*
 * Runs MainActivity on a simulated round watch to check account linking. One test creates an
 * account through the screens and reads the stored id back from Activation. The other answers the
 * watch's text-input request, first with a blank code and then with a real one. Both expect the
 * activity to open on the activation screen, with no account stored yet.
 */
package com.renrarex.recorder

import android.app.Activity
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.wear.input.RemoteInputIntentHelper
import com.renrarex.peas.Activation
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 227 dp round watch screen, so layouts are measured at watch size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class AccountTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun createAccountShowsItsIdThenTheRecordScreen() {
        compose.onNodeWithText("Link account").assertIsDisplayed()
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Account ready").assertIsDisplayed()
        // Reads the id that the tap stored. The !! fails the test if nothing was linked.
        val id = Activation(compose.activity).accountId!!
        // Throws, and so fails the test, unless the new id parses as a UUID.
        UUID.fromString(id)
        compose.onNodeWithText(id).assertIsDisplayed()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Record").performClick()
        // A linked watch stays on the record screen and asks for the microphone.
        compose.onNodeWithText("Record").assertIsDisplayed()
        assertTrue(Activation(compose.activity).isActivated)
    }

    /**
     * A blank code must leave the watch unlinked and on the activation screen. Only then can the
     * second answer tap "Link account" again.
     */
    @Test fun linkAccountTakesTheTypedCodeAndIgnoresABlankOne() {
        answerCodeInput("  ")
        compose.onNodeWithText("Create account").assertIsDisplayed()
        assertFalse(Activation(compose.activity).isActivated)

        answerCodeInput("ABC-123")
        compose.onNodeWithText("Record").assertIsDisplayed()
        assertEquals("ABC-123", Activation(compose.activity).accountId)
    }

    /** Taps "Link account" and answers the watch's text input as the watch would. */
    private fun answerCodeInput(code: String) {
        compose.onNodeWithText("Link account").performClick()
        // Robolectric records the text-input activity instead of running it, so the test takes the
        // request intent and answers it itself.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val inputs = RemoteInputIntentHelper.getRemoteInputsExtra(request)!!
        val data = Intent()
        // Puts the code under the first RemoteInput's result key, as the input activity would
        // return it.
        RemoteInput.addResultsToIntent(inputs.toTypedArray(), data, Bundle().apply { putCharSequence(inputs[0].resultKey, code) })
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, data)
        // Lets the activity handle the result and recompose before the caller checks the screen.
        compose.waitForIdle()
    }
}
