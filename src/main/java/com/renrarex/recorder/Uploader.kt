package com.renrarex.recorder

import android.content.Context
import android.util.Log
import com.renrarex.peas.Activation
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Posts each kept chunk, in order on one background thread, to [url] with its metadata and the
 * linked account in request headers. A chunk that the server takes (2xx) is deleted; any other
 * answer or an error leaves the file where it is.
 */
class Uploader(
    private val context: Context,
    private val url: String = context.getString(R.string.upload_url),
) {
    private val executor = Executors.newSingleThreadExecutor()

    fun enqueue(file: File, durationSec: Double, startedAt: Long, chunkId: String) {
        executor.execute { upload(file, durationSec, startedAt, chunkId) }
    }

    private fun upload(file: File, durationSec: Double, startedAt: Long, chunkId: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(file.length())
                connection.setRequestProperty("Content-Type", "audio/mp4")
                connection.setRequestProperty("X-Chunk-Id", chunkId)
                connection.setRequestProperty("X-Started-At", startedAt.toString())
                connection.setRequestProperty("X-Duration-Sec", durationSec.toString())
                Activation(context).accountId?.let { connection.setRequestProperty("X-Account-Id", it) }
                connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                val code = connection.responseCode
                if (code in 200..299) file.delete() else Log.w(TAG, "upload of $chunkId refused: HTTP $code")
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            Log.w(TAG, "upload of $chunkId failed", e)
        }
    }

    companion object {
        private const val TAG = "Uploader"
    }
}
