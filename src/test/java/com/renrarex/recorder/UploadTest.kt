/*
 * Tests the whole chunk path with a scripted MediaRecorder and a local HTTP server. Mic feeds
 * queued amplitudes to the recorder one tick at a time and writes a file whenever the recorder
 * stops. Advancing Robolectric's main-looper clock drives the ticks, the cuts and the retries. The
 * server queues each request so the test can wait for uploads made on the Uploader's own thread.
 */
package com.renrarex.recorder

import android.media.MediaRecorder
import com.renrarex.peas.Activation
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UploadTest.Mic::class], instrumentedPackages = ["com.renrarex.recorder"])
class UploadTest {
    /**
     * Microphone stand-in: gives the test's amplitudes, one a tick, writes a chunk's bytes when stopped,
     * and refuses to start while busy.
     */
    @Implements(MediaRecorder::class)
    class Mic : ShadowMediaRecorder() {
        /**
         * Each call uses up one queued value. An empty queue reads 0, which the tests treat as
         * silence.
         */
        @Implementation protected fun getMaxAmplitude(): Int = amplitudes.removeFirstOrNull() ?: 0

        /**
         * The check throws before the count goes up, so started counts only starts that succeed.
         */
        @Implementation override fun start() {
            check(!busy) { "microphone busy" }
            started++
            super.start()
        }

        @Implementation override fun stop() {
            // Writes CHUNK_BYTES zero bytes to the output path and remembers the file, so tests
            // can see whether it was kept or deleted.
            files += File(outputPath).apply { writeBytes(ByteArray(CHUNK_BYTES)) }
            super.stop()
        }

        /**
         * Shared by every Mic instance and every test, so quiet() resets it before each test.
         */
        companion object {
            val amplitudes = ArrayDeque<Int>()
            val files = mutableListOf<File>()
            var busy = false
            var started = 0
        }
    }

    private class Upload(val headers: Headers, val bytes: Int)

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A blocking queue: the server handler adds on the server's threads while the test waits on
     * poll.
     */
    private val uploads = LinkedBlockingQueue<Upload>()
    private var server: HttpServer? = null
    /**
     * Set by the recorder's callback in recorder().
     */
    private var kept = 0

    @Before fun quiet() {
        Mic.amplitudes.clear()
        Mic.files.clear()
        Mic.busy = false
        Mic.started = 0
    }

    @After fun stopServer() {
        server?.stop(0)
    }

    /** Starts a server on [port] that answers the uploads in turn with [answers]; returns its URL. */
    private fun serve(port: Int, vararg answers: Int): String {
        // Each request takes the next code in order. serve(0) with no codes suits tests that
        // expect no upload.
        val codes = ArrayDeque(answers.toList())
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/chunks") { exchange ->
                uploads.put(Upload(exchange.requestHeaders, exchange.requestBody.readAllBytes().size))
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(codes.removeFirst(), -1)
                exchange.close()
            }
            start()
        }
        // Uses the port actually bound, which differs from the argument when that was 0.
        return "http://localhost:${server!!.address.port}/chunks"
    }

    private fun recorder(url: String) = ChunkRecorder(context, Uploader(context, url)) { _, count -> kept = count }

    /**
     * Advances the main looper's clock by millis, running every tick scheduled up to then.
     */
    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    private fun awaitDeleted(file: File) {
        // Polls up to 200 × 25 ms = 5 s, because the file is deleted on the Uploader's thread.
        repeat(200) { if (file.exists()) Thread.sleep(25) }
        assertFalse(file.exists())
    }

    @Test fun aVoicedChunkIsPostedWithItsMetadataAndItsFileDeleted() {
        // Links "acct-1" so the upload carries an X-Account-Id header.
        runBlocking { Activation(context).link("acct-1") }
        // RecordingService builds its Uploader with the default URL, so the server must listen on
        // that URL's port.
        serve(URL(context.getString(R.string.upload_url)).port, 201)
        Mic.amplitudes += List(8) { LOUD }
        // Robolectric's clock stands still until idle, so this equals the time the recorder
        // starts.
        val startedAt = ShadowSystem.currentTimeMillis()
        val service = Robolectric.buildService(RecordingService::class.java).create().startCommand(0, 1)
        // Eight voiced ticks (the last at 1750 ms), then 3 s of silence cut the chunk.
        idle(5_000)
        val upload = uploads.poll(10, TimeUnit.SECONDS)!!
        assertEquals("acct-1", upload.headers.getFirst("X-Account-Id"))
        UUID.fromString(upload.headers.getFirst("X-Chunk-Id"))
        assertEquals("$startedAt", upload.headers.getFirst("X-Started-At"))
        // The chunk runs from 0 to 4750 ms: the last voiced tick at 1750 ms plus 3000 ms of
        // silence.
        assertEquals("4.75", upload.headers.getFirst("X-Duration-Sec"))
        assertEquals(CHUNK_BYTES, upload.bytes)
        // Read through RecordingService's flow, so the service callback has to forward the count.
        assertEquals(1, RecordingService.chunksKept.value)
        awaitDeleted(Mic.files.single())
        service.destroy()
    }

    /**
     * Seven loud ticks end at 1500 ms, so the chunk is cut at 4500 ms and dropped. Eight more keep
     * the next chunk.
     */
    @Test fun aChunkIsKeptAtEightVoicedTicksAndDeletedAtSeven() {
        val recorder = recorder(serve(0, 201))
        Mic.amplitudes += List(7) { LOUD }
        recorder.start()
        idle(4_500)
        assertEquals(0, kept)
        // The stopped chunk's file was written and then deleted, since seven voiced ticks are too
        // few.
        assertFalse(Mic.files.single().exists())
        assertTrue(uploads.isEmpty())

        Mic.amplitudes += List(8) { LOUD }
        idle(5_000)
        assertEquals(1, kept)
        assertNotNull(uploads.poll(10, TimeUnit.SECONDS))
        recorder.stop()
    }

    @Test fun aChunkIsCutAfterThreeSecondsWithoutVoiceAndAtFortyFiveSeconds() {
        val recorder = recorder(serve(0, 201, 201))
        Mic.amplitudes += List(8) { LOUD }
        recorder.start()
        // The cut falls at 4750 ms, so 4749 ms keeps nothing and one more millisecond keeps the
        // chunk.
        idle(4_749)
        assertEquals(0, kept)
        idle(1)
        assertEquals(1, kept)

        // Voice without a pause: the next chunk, started at 4750 ms, is cut at 45 s all the same.
        Mic.amplitudes += List(200) { LOUD }
        // The second chunk began at 4750 ms, so its cut is due at 4750 + 45000 = 49750 ms, one
        // millisecond after this point.
        idle(44_999)
        assertEquals(1, kept)
        idle(1)
        assertEquals(2, kept)
        assertEquals("4.75", uploads.poll(10, TimeUnit.SECONDS)!!.headers.getFirst("X-Duration-Sec"))
        assertEquals("45.0", uploads.poll(10, TimeUnit.SECONDS)!!.headers.getFirst("X-Duration-Sec"))
        recorder.stop()
    }

    /**
     * While busy for 31 s, each 2 s retry and the 30 s watchdog fail in Mic.start. Once the mic is
     * free, exactly one recorder may start, and its stop writes exactly one file.
     */
    @Test fun aMicrophoneBusyPastTheWatchdogGetsOneRecorderOnceFree() {
        val recorder = recorder(serve(0))
        Mic.busy = true
        recorder.start()
        // Start retries every 2 s, and at 30 s the watchdog tries as well.
        idle(31_000)
        Mic.busy = false
        idle(2_000)
        recorder.stop()
        assertEquals(1, Mic.started)
        assertEquals(1, Mic.files.size)
    }

    @Test fun theUploaderKeepsAChunkThatTheServerRefuses() {
        // The first upload gets 500 and the second gets 201, in the order they are sent.
        val uploader = Uploader(context, serve(0, 500, 201))
        val refused = File(context.cacheDir, "refused.m4a").apply { writeBytes(ByteArray(CHUNK_BYTES)) }
        val taken = File(context.cacheDir, "taken.m4a").apply { writeBytes(ByteArray(CHUNK_BYTES)) }
        uploader.enqueue(refused, 3.0, 0L, "refused")
        uploader.enqueue(taken, 3.0, 0L, "taken")
        // Uploads run in order, so once the second is gone the first has had its answer.
        awaitDeleted(taken)
        // A 500 leaves the file in place for a later attempt.
        assertTrue(refused.exists())
    }

    private companion object {
        /**
         * An amplitude the tests count as voice.
         */
        const val LOUD = 10_000
        const val CHUNK_BYTES = 5_000
    }
}
