package com.renrarex.recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.UUID

/**
 * Records audio in chunks of at most [MAX_CHUNK_MS] and hands each kept chunk to [Uploader].
 *
 * A chunk is cut after [SILENCE_TO_CUT_MS] without voice. Voice is judged against an
 * adaptive baseline of the room: the gate sits [SPEECH_DELTA_DB] above the baseline,
 * but never below a fixed floor. The baseline drifts toward the level of non-voiced
 * ticks. Chunks with too little voice or too few bytes are deleted instead of uploaded.
 */
class ChunkRecorder(
    private val context: Context,
    private val uploader: Uploader,
    /** Notifies the UI as recording turns on/off and as chunks are kept. */
    private val onState: (recording: Boolean, chunksKept: Int) -> Unit = { _, _ -> },
) {
    // All ticks, silence cuts, watchdog checks and start retries are posted to this handler, so
    // they run one at a time on the main thread.
    private val handler = Handler(Looper.getMainLooper())

    // Every posted callback checks this first, so anything still queued after stop() does nothing.
    @Volatile private var running = false
    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var chunkId: String? = null
    private var chunkStartedAt = 0L

    /** Wall-clock time we last heard speech. */
    private var lastVoiceAt = 0L

    /** Wall-clock time the meter last produced a reading — used by the watchdog. */
    private var lastMeterAt = 0L

    /** Milliseconds of this chunk that contained speech. */
    private var voiceMillis = 0L

    /** When we last rebuilt the recorder from the watchdog — keeps it from thrashing. */
    private var lastRestartAt = 0L

    /** Rolling estimate of the room's level in dBFS; the gate sits above it. */
    private var baselineDb = -60.0

    private var chunksKept = 0
    private var lastMeterLogAt = 0L

    private val meterTick = object : Runnable {
        override fun run() {
            if (!running) return
            meter()
            // The next tick is scheduled only after meter() returns, so a cut made inside meter()
            // never overlaps the next tick.
            handler.postDelayed(this, METER_INTERVAL_MS)
        }
    }

    /** Armed by each voiced tick; fires after [SILENCE_TO_CUT_MS] without further voice. */
    private val cutForSilence = Runnable {
        if (!running) return@Runnable
        finishChunk("silence")
        startChunk()
    }

    /** Retries a chunk that could not start; only one is ever pending. */
    private val retryStart = Runnable { if (running) startChunk() }

    /**
     * If the meter has produced no reading for [WATCHDOG_MS], rebuilds the recorder,
     * handing on whatever was already captured.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (!running) return
            val now = System.currentTimeMillis()
            val idle = now - lastMeterAt
            // Rebuilds happen at most once per RESTART_THROTTLE_MS.
            if (idle > WATCHDOG_MS && now - lastRestartAt > RESTART_THROTTLE_MS) {
                Log.w(TAG, "meter stalled for ${idle}ms — restarting")
                lastRestartAt = now
                finishChunk("stalled")
                startChunk()
            }
            // The check runs only every WATCHDOG_MS, so a stall can last nearly twice that long
            // before it is caught.
            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    fun isRunning(): Boolean = running

    fun start() {
        if (running) return
        running = true
        // The baseline is relearned in each session, but chunksKept carries over.
        baselineDb = -60.0
        startChunk()
        handler.post(meterTick)
        handler.postDelayed(watchdog, WATCHDOG_MS)
        onState(true, chunksKept)
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(meterTick)
        handler.removeCallbacks(watchdog)
        // This runs after running is false, so a kept final chunk reports recording as off.
        finishChunk("stopped")
        onState(false, chunksKept)
    }

    // ── Recording a chunk ────────────────────────────────────────────────────

    private fun startChunk() {
        if (!running) return
        // Whoever starts a chunk takes over any pending retry, so no two retry chains run.
        handler.removeCallbacks(retryStart)
        var made: MediaRecorder? = null
        try {
            val now = System.currentTimeMillis()
            val file = File(context.cacheDir, "chunk_$now.m4a")
            val r = MediaRecorder(context).also { made = it }.apply {
                // Mono 16 kHz AAC at 32 kbps in an MPEG-4 container.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16_000)
                setAudioEncodingBitRate(32_000)
                setAudioChannels(1)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = r
            currentFile = file
            chunkId = UUID.randomUUID().toString()
            chunkStartedAt = now
            lastVoiceAt = 0L
            voiceMillis = 0L
            // A new recorder gets a full WATCHDOG_MS before it can count as stalled.
            lastMeterAt = now
        } catch (e: Exception) {
            // Try again shortly.
            Log.e(TAG, "Could not start a chunk", e)
            try { made?.release() } catch (_: Exception) {}
            // Until a retry succeeds, recorder stays null and meter() skips its ticks.
            handler.postDelayed(retryStart, 2_000L)
        }
    }

    /** Stops the current recorder and uploads what was captured if it has enough voice. */
    private fun finishChunk(reason: String) {
        // A pending silence cut must not fire against the next chunk.
        handler.removeCallbacks(cutForSilence)
        val r = recorder
        val file = currentFile
        recorder = null
        currentFile = null

        if (r != null) {
            // If stop() throws, release() still runs.
            try { r.stop() } catch (e: Exception) {
                Log.w(TAG, "stop(): ${e.message}")
            }
            try { r.release() } catch (_: Exception) {}
        }

        if (file == null || !file.exists()) return

        val durationMs = System.currentTimeMillis() - chunkStartedAt
        // Voice accrues 250 ms per voiced tick, so keeping a chunk takes 8 voiced ticks (2000 ms);
        // 7 ticks give only 1750 ms.
        val hadVoice = voiceMillis >= MIN_VOICE_TO_KEEP_MS
        // A stop() that threw can leave a near-empty file — never upload those.
        val fileOk = file.length() > MIN_USEFUL_BYTES

        if (hadVoice && fileOk) {
            chunksKept++
            onState(running, chunksKept)
            Log.d(TAG, "keep ($reason): ${durationMs}ms voice=${voiceMillis}ms ${file.length()}B")
            // A chunk cut at max length reports 45000 ms as 45.0 s.
            uploader.enqueue(file, durationMs / 1000.0, chunkStartedAt,
                chunkId ?: UUID.randomUUID().toString())
        } else {
            Log.d(TAG, "discard ($reason): voice=${voiceMillis}ms bytes=${file.length()}")
            file.delete()
        }
    }

    // ── Level meter ──────────────────────────────────────────────────────────

    /** Reads the recorder's peak amplitude and decides whether this tick is voiced. */
    private fun meter() {
        val r = recorder ?: return
        val now = System.currentTimeMillis()
        // Stamped before reading, so the watchdog sees that the meter is ticking.
        lastMeterAt = now

        // maxAmplitude is the peak sample magnitude since the last call.
        // Full scale for 16-bit audio is 32767, so dBFS = 20*log10(amp/32767).
        val amp = try { r.maxAmplitude } catch (_: Exception) { return }
        // An amplitude of zero would make log10 return negative infinity. For example, amp 328
        // gives about -40 dBFS.
        val db = if (amp <= 0) -160.0 else 20.0 * Math.log10(amp / FULL_SCALE)

        // The gate sits above the room's baseline, but never below the floor for the
        // current room level.
        val gate = maxOf(
            baselineDb + SPEECH_DELTA_DB,
            if (baselineDb > NOISY_VOICE_DBFS) NOISY_VOICE_DBFS else NORMAL_VOICE_DBFS,
        )
        if (now - lastMeterLogAt > 2000) {
            lastMeterLogAt = now
            Log.d(TAG, "meter amp=$amp db=${"%.1f".format(db)} gate=${"%.1f".format(gate)} floor=${"%.1f".format(baselineDb)} voice=${voiceMillis}ms")
        }

        // With a baseline of -60 the gate is max(-52, -45) = -45; with a baseline of -48 it is
        // max(-40, -50) = -40.
        if (db > gate) {
            voiceMillis += METER_INTERVAL_MS
            lastVoiceAt = now
            handler.removeCallbacks(cutForSilence)
            // The cut is re-armed on each voiced tick, so it fires 3 s after the last voiced tick.
            handler.postDelayed(cutForSilence, SILENCE_TO_CUT_MS)
        } else {
            // Only learn the baseline from ambient, never from speech.
            baselineDb += (db - baselineDb) * BASELINE_RATE
        }

        // Long chunks get flushed too, so no chunk runs past MAX_CHUNK_MS.
        if (now - chunkStartedAt >= MAX_CHUNK_MS) {
            // Length is checked only on ticks, so a chunk is cut at the first tick at or past
            // MAX_CHUNK_MS, whether or not that tick was voiced.
            finishChunk("max length")
            startChunk()
        }
    }

    companion object {
        private const val TAG = "ChunkRecorder"

        /** dB above the room's baseline that counts as speech. */
        private const val SPEECH_DELTA_DB = 8.0

        /** Gate floor, and the baseline above which it applies. */
        private const val NOISY_VOICE_DBFS = -50.0

        /** Gate floor while the baseline is at or below [NOISY_VOICE_DBFS]. */
        private const val NORMAL_VOICE_DBFS = -45.0

        /**
         * Each non-voiced tick closes 5% of the gap, so a baseline of -60 and a -40 tick give -59.
         */
        private const val BASELINE_RATE = 0.05
        private const val FULL_SCALE = 32767.0

        private const val METER_INTERVAL_MS = 250L
        private const val SILENCE_TO_CUT_MS = 3_000L
        private const val MAX_CHUNK_MS = 45_000L

        private const val MIN_VOICE_TO_KEEP_MS = 1_900L
        private const val WATCHDOG_MS = 30_000L
        private const val RESTART_THROTTLE_MS = 5_000L
        private const val MIN_USEFUL_BYTES = 4_096L
    }
}
