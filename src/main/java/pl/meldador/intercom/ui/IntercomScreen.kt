/*
 * Runs the signed-in intercom view. IntercomScreen keeps the open flags and measured positions as
 * remembered state and derives connection, talk permission and stage video from AppState. It then
 * passes them down to either the fullscreen video or the inline content. Transient messages and
 * buzzer pulses arrive in the state, are acted on once by effects, and are handed back to the view
 * model to be consumed. Sheets are composed after the main Box, each driven by its own flag and
 * closed through its onDismiss. BuzzerFlash keeps the level of the last pulse, so the flash colour
 * holds for as long as the alert stays active.
 */
package pl.meldador.intercom.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.BuzzerGesture
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaYellow
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.showSelfPreview

/**
 * The signed-in screen: owns the open flags and positions the content below needs, derives the
 * talk and stage state, and shows transient messages in the stage's notification host.
 */
@Composable
fun IntercomScreen(
    state: AppState,
    modifier: Modifier,
    viewModel: IntercomViewModel,
    snackbar: SnackbarHostState,
) {
    // Remembered but not saved, so both start again at Zero and null after a configuration change
    // or a process restore.
    val pttxRootTopLeftState = remember { mutableStateOf(Offset.Zero) }
    val pttxButtonTopLeftState = remember { mutableStateOf<Offset?>(null) }
    // The open flags use rememberSaveable, so an open sheet, a manual fullscreen or an expanded
    // self preview survives rotation.
    val settingsFocusVideoState = rememberSaveable { mutableStateOf(false) }
    val settingsOpenState = rememberSaveable { mutableStateOf(false) }
    val presenceOpenState = rememberSaveable { mutableStateOf(false) }
    val audioRouteOpenState = rememberSaveable { mutableStateOf(false) }
    val connectionDetailsOpenState = rememberSaveable { mutableStateOf(false) }
    val videoFullscreenState = rememberSaveable { mutableStateOf(false) }
    val inlineSelfPipExpandedState = rememberSaveable { mutableStateOf(false) }
    val pttxOpenState = rememberSaveable { mutableStateOf(false) }
    // Keyed on viewModel, so the flag is read again from storage only when a different view model
    // is passed; it is handed down as state so the content can change it.
    val camHintSeenState = remember(viewModel) { mutableStateOf(viewModel.loadCamHintSeen()) }
    // Separate from the app's Scaffold host, so a message never shows twice.
    val notificationHostState = remember { SnackbarHostState() }
    // Starts at -1, so the first message gets priority 0, the next 1, and so on; the counter is
    // never lowered here.
    val snackbarPriority = remember { mutableIntStateOf(-1) }
    // Messages are shown in this scope rather than inside the LaunchedEffect. A new message
    // restarts that effect and cancels its coroutine, but it does not cancel a snackbar that is
    // still on show.
    val messageScope = rememberCoroutineScope()

    // Signalling alone already counts as connected; every other status counts as disconnected.
    val connected = state.connectionStatus == ConnectionStatus.SIGNALING_CONNECTED ||
        state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED
    // The same rule as the hardware talk keys in MainActivity.
    val canTalk = connected && state.audioRouteReady && state.audioInputReady &&
        state.selectedTalkChannels.isNotEmpty()
    // Collected as state, so a change in the remote renderer's aspect ratio recomposes the stage.
    val stageAspectRatio = VideoRenderers.remote.aspectRatio.collectAsState().value
    // False when no source carries the selected producer id, or when that source is not live.
    val remoteLive = state.video.sources.any { it.producerId == state.video.selectedProducerId && it.live }
    val stageHasVideo = videoStagePresentation(remoteLive, state.showSelfPreview).displayed
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Landscape goes fullscreen by itself while a live remote video is on the stage.
    val landscapeFullscreen = isLandscape && remoteLive
    val density = LocalDensity.current

    // The manual fullscreen ends with the remote video, so a later one starts inline.
    LaunchedEffect(remoteLive) {
        if (!remoteLive) videoFullscreenState.value = false
    }

    // Each message is shown once and consumed at once; a later one queues behind it and takes
    // the next priority.
    val message = state.transientMessage
    // Keyed on the message, so each distinct message runs this once. Example: two messages in a
    // row raise the counter from -1 to 0 and then to 1, and each launch carries its own number.
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        val priority = snackbarPriority.intValue + 1
        snackbarPriority.intValue = priority
        messageScope.launch { showSnackbarMessage(notificationHostState, message, priority, snackbarPriority) }
        // Consumed right after the launch rather than after display, so the state is cleared while
        // the snackbar may still be up.
        viewModel.consumeMessage(message)
    }

    // Remote video is watched only while this screen is on show.
    LaunchedEffect(viewModel) {
        // When the effect leaves composition or the view model changes, collection is cancelled
        // and the finally block reports the panel as hidden. Without it, the last visible value
        // would stay in force.
        try {
            IntercomRuntime.activityVisibility.collect { viewModel.command(IntercomCommand.VideoPanelVisible(it)) }
        } finally {
            viewModel.command(IntercomCommand.VideoPanelVisible(false))
        }
    }

    // The effect sits inside the if, so when keepScreenAwake turns false it leaves composition and
    // the result from KeepScreenOnEffect is disposed.
    if (state.keepScreenAwake) {
        val view = LocalView.current
        DisposableEffect(view) {
            view.keepScreenOn = true
            KeepScreenOnEffect(view)
        }
    }

    Box(modifier.fillMaxSize()) {
        // The manual flag counts only while remote video is live. When showInlineIntercomContent
        // returns false, the fullscreen video replaces the whole inline layout.
        if (!showInlineIntercomContent(videoFullscreenState.value && remoteLive, landscapeFullscreen)) {
            FullscreenVideoView(
                state = state,
                viewModel = viewModel,
                canTalk = canTalk,
                // Landscape auto-fullscreen is left by turning the device, not by a button.
                onClose = if (landscapeFullscreen) null else ({ videoFullscreenState.value = false }),
            )
        } else BoxWithConstraints(Modifier.fillMaxSize()) {
            // All flags go down as MutableState, so the inline content can open sheets that this
            // function then draws below.
            IntercomScreenBoxContent(
                isLandscape = isLandscape,
                pttxRootTopLeftState = pttxRootTopLeftState,
                canSendPtxt = state.canSendPtxt,
                state = state,
                connected = connected,
                viewModel = viewModel,
                settingsFocusVideoState = settingsFocusVideoState,
                settingsOpenState = settingsOpenState,
                presenceOpenState = presenceOpenState,
                audioRouteOpenState = audioRouteOpenState,
                connectionDetailsOpenState = connectionDetailsOpenState,
                density = density,
                pttxButtonTopLeftState = pttxButtonTopLeftState,
                stageHasVideo = stageHasVideo,
                stageAspectRatio = stageAspectRatio,
                canTalk = canTalk,
                notificationHostState = notificationHostState,
                videoFullscreenState = videoFullscreenState,
                inlineSelfPipExpandedState = inlineSelfPipExpandedState,
                camHintSeenState = camHintSeenState,
                pttxOpenState = pttxOpenState,
            )
        }
        // Drawn after the content in the same Box, so the PTTX overlay, the transcripts and the
        // flash sit above both the inline and the fullscreen layouts.
        PttxOverlay(
            state.pttxOverlay,
            state.channelNames,
            viewModel::dismissPttxOverlay,
            Modifier.align(Alignment.TopCenter)
        )
        LiveTranscripts(state, Modifier.align(Alignment.Center))
        // Last in the Box, so its flash covers everything drawn before it.
        BuzzerFlash(state, viewModel)
    }

    // Dialogs and sheets are outside the Box; each sheet exists only while its flag is true.
    SessionDialogs(state, viewModel)
    if (pttxOpenState.value) {
        PttxSheet(
            presets = localizedPttxPresets(state.pttxPresets),
            enabled = connected,
            onSendPreset = viewModel::sendPttxPreset,
            onSendCustom = viewModel::sendPttxCustom,
            onSavePresets = viewModel::savePttxPresets,
            onDismiss = { pttxOpenState.value = false },
        )
    }
    if (presenceOpenState.value) {
        PresenceSheet(state, viewModel, onDismiss = { presenceOpenState.value = false })
    }
    if (audioRouteOpenState.value) {
        AudioRouteSheet(state, viewModel, onDismiss = { audioRouteOpenState.value = false })
    }
    if (connectionDetailsOpenState.value) {
        ConnectionDetailsSheet(state, viewModel, onDismiss = { connectionDetailsOpenState.value = false })
    }
    if (settingsOpenState.value) {
        // Closing settings also clears focusVideo, so a later open starts without the video focus.
        SettingsSheet(state, viewModel, focusVideo = settingsFocusVideoState.value, onDismiss = {
            settingsOpenState.value = false
            settingsFocusVideoState.value = false
        })
    }
}

/**
 * While a buzz alerts: a plain flash over the whole screen, red for an emergency. Each pulse is
 * consumed with a haptic; a touch anywhere ends the alert (MainActivity).
 */
@Composable
private fun BuzzerFlash(state: AppState, viewModel: IntercomViewModel) {
    val haptics = LocalHapticFeedback.current
    // Holds the level of the last pulse, so the colour stays after the pulse is consumed and
    // becomes null, for as long as the alert is active.
    val level = remember { mutableStateOf(BuzzerGesture.LEVEL_BUZZ) }
    val pulse = state.buzzerPulse
    // Keyed on the pulse, so each new pulse vibrates once and is consumed by its id.
    LaunchedEffect(pulse) {
        if (pulse == null) return@LaunchedEffect
        level.value = pulse.level
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.consumeBuzzerPulse(pulse.id)
    }
    if (state.buzzerAlertActive) {
        // Only the emergency level is red; every other level, including the starting LEVEL_BUZZ,
        // is yellow.
        val color = if (level.value == BuzzerGesture.LEVEL_EMERGENCY) AjaRed else AjaYellow
        Box(Modifier.fillMaxSize().background(color.copy(alpha = 0.6f)))
    }
}
