/*
 * Hosts the intercom's Compose screen and links hardware input, lifecycle and the microphone
 * permission to the shared IntercomRuntime. Key events go to a HardwareChannelShortcutHandler,
 * whose callbacks turn presses into IntercomCommand calls based on the runtime's current state. A
 * touch-down while the buzzer alert is active dismisses it. Pausing clears the visibility flag and
 * stops any momentary or solo talk. The permission flow re-reads the RECORD_AUDIO grant on every
 * resume and restores the view model's session once the grant is present.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import pl.meldador.intercom.R
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.ui.theme.AjaTheme

class MainActivity : AppCompatActivity() {
    /**
     * Built lazily on first use. The listen and latch callbacks read the runtime state at the
     * moment of the press, so each press flips whatever value is current then.
     */
    private val hardwareChannelShortcuts by lazy {
        HardwareChannelShortcutHandler(
            onToggleTalk = { channel ->
                IntercomRuntime.command(IntercomCommand.ToggleTalkSelection(channel))
            },
            onToggleListen = { channel ->
                val listening = channel in IntercomRuntime.state.value.listeningChannels
                IntercomRuntime.command(IntercomCommand.SetListen(channel, !listening))
            },
            onSoloStart = { channel ->
                IntercomRuntime.command(IntercomCommand.SoloTalkStart(channel))
            },
            onSoloStop = {
                IntercomRuntime.command(IntercomCommand.SoloTalkStop)
            },
            onToggleGlobalPtt = {
                val latch = IntercomRuntime.state.value.latchGlobal
                IntercomRuntime.command(IntercomCommand.SetLatch(!latch))
            },
            onGlobalMomentaryStart = {
                IntercomRuntime.command(IntercomCommand.MomentaryTalkStart)
            },
            onGlobalMomentaryStop = {
                IntercomRuntime.command(IntercomCommand.MomentaryTalkStop)
            },
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so one gesture dismisses at most once. The event is still
        // passed on, so the same touch also reaches the UI.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && IntercomRuntime.state.value.buzzerAlertActive) {
            IntercomRuntime.command(IntercomCommand.DismissCurrentBuzzer)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val state = IntercomRuntime.state.value
        val textInputFocused =
            currentFocus?.onCheckIsTextEditor() == true
        // Talking needs signaling or WebRTC connected, audio route and input both ready, and at
        // least one selected talk channel. For example, WEBRTC_CONNECTED with no selected channel
        // gives canTalk false.
        val canTalk = state.connectionStatus in setOf(
            ConnectionStatus.SIGNALING_CONNECTED,
            ConnectionStatus.WEBRTC_CONNECTED,
        ) && state.audioRouteReady && state.audioInputReady && state.selectedTalkChannels.isNotEmpty()
        // Because && binds tighter than ||, the default dispatch runs only when the user is logged
        // out, a text editor has focus, or the handler returns false. A handled key is consumed.
        return state.loggedIn &&
            !textInputFocused &&
            hardwareChannelShortcuts.handle(event, state.channels.toSet(), canTalk) ||
            super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Tells the runtime the activity is in the foreground; onPause sets the flag back to
        // false.
        IntercomRuntime.activityVisible = true
    }

    override fun onPause() {
        IntercomRuntime.activityVisible = false
        // Cancels the handler's pending shortcut work and stops momentary and solo talk, so a
        // press in progress cannot keep talking after the activity leaves the foreground.
        hardwareChannelShortcuts.cancel()
        IntercomRuntime.command(IntercomCommand.MomentaryTalkStop)
        IntercomRuntime.command(IntercomCommand.SoloTalkStop)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AjaTheme {
                val viewModel: IntercomViewModel = viewModel()
                val context = LocalContext.current
                // Starts from the current grant and is kept across recompositions; the launcher
                // result and the resume observer update it later.
                val permissionGranted = remember {
                    mutableStateOf(
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                    )
                }
                // If the result map has no RECORD_AUDIO entry, the grant is read again with
                // checkSelfPermission instead of being treated as denied.
                val requester = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { results ->
                    permissionGranted.value = results[Manifest.permission.RECORD_AUDIO] ?: (
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                    )
                }
                val showSettingsDialog = remember { mutableStateOf(false) }
                // Private store that only records whether the microphone prompt was ever launched.
                val prefs = remember { context.getSharedPreferences("aja_permission_history", MODE_PRIVATE) }

                // Re-checks the grant on every ON_RESUME, so a permission changed in system
                // settings shows up when the user returns. The observer is removed when this
                // composition leaves.
                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            permissionGranted.value = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        }
                    }
                    lifecycle.addObserver(observer)
                    onDispose { lifecycle.removeObserver(observer) }
                }

                if (showSettingsDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showSettingsDialog.value = false },
                        title = { Text(stringResource(R.string.permission_settings_title)) },
                        text = { Text(stringResource(R.string.permission_settings_body)) },
                        confirmButton = {
                            TextButton(onClick = {
                                showSettingsDialog.value = false
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${context.packageName}"),
                                    )
                                )
                            }) { Text(stringResource(R.string.permission_open_settings)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { showSettingsDialog.value = false }) {
                                Text(stringResource(R.string.permission_dismiss))
                            }
                        },
                    )
                }

                // Keyed on the grant, so it runs again each time the grant changes and restores
                // only when it is true.
                LaunchedEffect(permissionGranted.value) {
                    if (permissionGranted.value) viewModel.restoreIfAvailable()
                }

                AjaIntercomApp(
                    viewModel = viewModel,
                    permissionGranted = permissionGranted.value,
                    onRequestPermission = {
                        // Once asked and no rationale is offered, the system no longer shows the prompt,
                        // so point the user to the app settings instead.
                        val alreadyAsked = prefs.getBoolean("mic_requested", false)
                        if (alreadyAsked && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            showSettingsDialog.value = true
                        } else {
                            // The flag is written before the launch. First tap: flag false, so the
                            // prompt is shown. After a permanent denial the flag is true and no
                            // rationale is offered, so the next tap opens the settings dialog
                            // instead.
                            prefs.edit().putBoolean("mic_requested", true).apply()
                            requester.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                        }
                    },
                )
            }
        }
    }
}
