/*
 * Runs recording as a microphone-type foreground service and shares the recorder's state with the
 * rest of the app through two StateFlows. The companion's start and stop only send intents.
 * onStartCommand posts the notification, goes to the foreground, then starts the recorder, and
 * onDestroy stops it. The companion creates the recorder on the first start and keeps it, so it
 * and its flows outlive any one service instance. Its callback is the only writer of isRecording
 * and chunksKept.
 */
package com.renrarex.recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records in the foreground while it runs: starting it starts the ChunkRecorder, destroying it
 * stops it. One ChunkRecorder serves the whole process, so the count of kept chunks carries over.
 */
class RecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // Must come before recording starts, because a service launched with
        // startForegroundService has to enter the foreground promptly. The microphone type is what
        // lets a foreground service use the mic.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        recorder(this).start()
        // If the process is killed, the system does not restart the service, so recording stays
        // off until it is started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Reads the stored recorder without creating one, so destroying a service that never got a
        // start command does nothing here.
        recorder?.stop()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        /**
         * Only the callback below writes these. Other code sees the read-only views.
         */
        private val recording = MutableStateFlow(false)
        private val kept = MutableStateFlow(0)
        val isRecording: StateFlow<Boolean> = recording.asStateFlow()
        val chunksKept: StateFlow<Int> = kept.asStateFlow()

        /**
         * Set once by recorder() and never cleared. A stop followed by a later start reuses the
         * same ChunkRecorder and its kept count.
         */
        private var recorder: ChunkRecorder? = null

        /**
         * Builds the recorder and its Uploader on the application context, so neither holds the
         * service that first created them. The callback forwards each (on, count) report into the
         * two flows.
         */
        private fun recorder(context: Context): ChunkRecorder = recorder
            ?: ChunkRecorder(context.applicationContext, Uploader(context.applicationContext)) { on, count ->
                recording.value = on
                kept.value = count
            }.also { recorder = it }

        /**
         * The matching onStartCommand must reach startForeground, as required for services started
         * this way.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, RecordingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }
}
