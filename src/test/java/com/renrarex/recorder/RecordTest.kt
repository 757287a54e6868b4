/*
 * Checks the record button on a linked watch: the microphone permission request, starting and
 * stopping RecordingService, and going back to activation once the link is gone. Robolectric only
 * records service starts and stops. The test therefore builds and destroys the service itself,
 * which runs the recorder and changes RecordingService.isRecording, and the screen follows that
 * flow.
 */
package com.renrarex.recorder

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class RecordTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use takes the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Before every test, creates an account and dismisses "Account ready" so that "Record" is on
     * screen.
     */
    @Before fun link() {
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Done").performClick()
    }

    @Test fun recordAsksForTheMicrophoneThenStartsAndStopsTheService() {
        compose.onNodeWithText("Record").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting the permission does not call the activity back, so the result is delivered by
        // hand, as granted.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        val started = app.nextStartedService
        assertEquals(RecordingService::class.java.name, started.component!!.className)
        // Runs onStartCommand, which starts the shared recorder and sets isRecording to true.
        val service = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        assertTrue(RecordingService.isRecording.value)
        compose.onNodeWithText("Record").assertDoesNotExist()

        // With "Record" gone, the stop button is the only clickable node, so it is found by its
        // click action.
        compose.onNode(hasClickAction()).performClick()
        assertEquals(RecordingService::class.java.name, app.nextStoppedService.component!!.className)
        // stopService was only recorded. destroy runs onDestroy, which stops the recorder and
        // clears isRecording.
        service.destroy()
        assertFalse(RecordingService.isRecording.value)
        compose.onNodeWithText("Record").assertIsDisplayed()
    }

    @Test fun aTapOnAnUnlinkedWatchGoesBackToTheActivationScreen() {
        // Clears the preferences file that Activation reads, which unlinks the watch without going
        // through the UI.
        compose.activity.getSharedPreferences("peas_activation", 0).edit().clear().commit()
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Record").assertDoesNotExist()
        compose.onNodeWithText("Account ready").assertIsDisplayed()
        // null means no service start was requested.
        assertEquals(null, app.nextStartedService)
    }
}
