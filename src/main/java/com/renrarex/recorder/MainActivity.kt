/*
 * Switches between an activation flow and a record flow, starting from the SDK's activated state
 * read in onCreate. Private state flows for busy, error, created account id and microphone access
 * are collected inside setContent, so any change to them recomposes the screen. Recording state
 * and the kept-chunk count come from RecordingService's flows. Both result launchers are
 * registered as fields, before the activity starts, as the Activity Result API requires; the code
 * launcher passes typed text to link.
 */
package com.renrarex.recorder

import android.Manifest
import android.app.Activity
import android.app.RemoteInput
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.input.RemoteInputIntentHelper
import com.renrarex.peas.Activation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Shows the activation screen until the watch is linked to an account, then
 * the record screen that starts and stops the RecordingService.
 */
class MainActivity : ComponentActivity() {
  private lateinit var activation: Activation
  /**
   * Picks the screen: set true after a successful link or by onDone, and set false when toggle
   * finds the SDK unlinked.
   */
  private val activated = MutableStateFlow(false)
  private val busy = MutableStateFlow(false)
  private val error = MutableStateFlow<String?>(null)
  private val createdAccountId = MutableStateFlow<String?>(null)
  private val hasMic = MutableStateFlow(false)

  /**
   * On grant, recording starts at once, so the user need not tap again; on denial hasMic stays
   * false and the next toggle asks again.
   */
  private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    hasMic.value = granted
    if (granted) RecordingService.start(this)
  }

  private val codeInput = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      // A missing result bundle or key becomes an empty string through orEmpty, and the blank
      // check then drops it, so link never receives an empty code.
      val typed = result.data?.let { RemoteInput.getResultsFromIntent(it) }
        ?.getCharSequence(REMOTE_INPUT_KEY)?.toString().orEmpty()
      if (typed.isNotBlank()) link(typed)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activation = Activation(this)
    activated.value = activation.isActivated
    // Read on each creation, so a permission revoked in system settings is seen once the activity
    // is recreated.
    hasMic.value = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    setContent {
      val activatedState by activated.collectAsState()
      val busyState by busy.collectAsState()
      val errorState by error.collectAsState()
      val createdIdState by createdAccountId.collectAsState()
      val recordingState by RecordingService.isRecording.collectAsState()
      val chunksKeptState by RecordingService.chunksKept.collectAsState()
      MaterialTheme {
        if (activatedState) {
          RecordScreen(
            recording = recordingState,
            chunksKept = chunksKeptState,
            onToggle = ::toggle,
          )
        } else {
          ActivationScreen(
            loading = busyState,
            error = errorState,
            recoveryKey = createdIdState,
            onCreate = ::createAccount,
            onLinkRequested = ::askForCode,
            onDone = { activated.value = true },
          )
        }
      }
    }
  }

  /** Asks the SDK for a new account and shows its id. */
  fun createAccount() {
    // Ignores repeated taps while a request is running, so one press asks for at most one account.
    if (busy.value) return
    busy.value = true
    error.value = null
    lifecycleScope.launch {
      when (val result = activation.createAccount()) {
        is Activation.Result.Ok -> createdAccountId.value = result.accountId
        is Activation.Result.Failed -> error.value = result.message
      }
      // Cleared after either outcome, so the screen leaves its loading state whether the call
      // succeeded or failed.
      busy.value = false
    }
  }

  /** Lets the user type an existing account code on the watch. */
  fun askForCode() {
    val input = RemoteInput.Builder(REMOTE_INPUT_KEY).setLabel("Account code").build()
    val intent = RemoteInputIntentHelper.createActionRemoteInputIntent()
    RemoteInputIntentHelper.putRemoteInputsExtra(intent, listOf(input))
    codeInput.launch(intent)
  }

  private fun link(code: String) {
    busy.value = true
    error.value = null
    lifecycleScope.launch {
      // A successful link only flips activated, so the record screen replaces the activation
      // screen without showing any account id.
      when (val result = activation.link(code)) {
        is Activation.Result.Ok -> activated.value = true
        is Activation.Result.Failed -> error.value = result.message
      }
      busy.value = false
    }
  }

  /** Starts or stops recording, asking for the microphone first when needed. */
  fun toggle() {
    // The SDK is asked again rather than trusting the activated flow, since onDone sets that
    // flow without checking; an unlinked watch goes back to the activation screen.
    if (!activation.isActivated) {
      activated.value = false
      return
    }
    if (RecordingService.isRecording.value) {
      RecordingService.stop(this)
    } else if (!hasMic.value) {
      micPermission.launch(Manifest.permission.RECORD_AUDIO)
    } else {
      RecordingService.start(this)
    }
  }

  companion object {
    /**
     * The same key names the RemoteInput when it is built and reads its text back in codeInput, so
     * both uses must match.
     */
    private const val REMOTE_INPUT_KEY = "peas_account_code"
  }
}
