/*
 * Renders the audio settings section as a column of controls read from one AppState snapshot, and
 * sends every change back through the view model. The input-source, audio-route and packet-latency
 * pickers each pair a clickable surface or button with a DropdownMenu. The menu's open state lives
 * in a MutableState flag supplied by the caller, so this class only sets it to true on click and
 * to false on dismiss. Status lines under the pickers switch between muted and yellow text based
 * on readiness flags. The toggles and the latency button follow lock flags from the user config.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.LatencyProfile
import pl.meldador.intercom.model.advancedLocked
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaYellow

/**
 * Audio settings group: audio-input selector, audio-route selector,
 * per-setting toggles and packet-latency picker.
 */
internal class SettingsGroupContent(
    val state: AppState,
    val viewModel: IntercomViewModel,
    val inputSourceMenu: MutableState<Boolean>,
    val routeMenu: MutableState<Boolean>,
    val latencyMenu: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column, and each control
     * below stacks vertically in the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Wrapping the surface and its DropdownMenu in one Box anchors the menu to the input
        // surface instead of to the whole column.
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { inputSourceMenu.value = true },
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .55f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .8f)),
            ) {
                InputSourceSurfaceContent(state)
            }
            DropdownMenu(
                expanded = inputSourceMenu.value,
                onDismissRequest = { inputSourceMenu.value = false },
            ) {
                // The menu content gets the same flag that the surface's click handler and
                // onDismissRequest use, so all three share one open state.
                InputSourceMenuContent(state, viewModel, inputSourceMenu)
            }
        }
        // The branch order matters because USB_HDMI is tested with readiness first. For example,
        // USB_HDMI with audioInputReady false shows the waiting text, and USB_HDMI when ready
        // shows the USB help. Every other source shows the device help whether ready or not.
        val inputStatus = when {
            state.audioInputSource == AudioInputSource.USB_HDMI &&
                !state.audioInputReady -> stringResource(R.string.audio_input_usb_waiting)
            state.audioInputSource == AudioInputSource.USB_HDMI ->
                stringResource(R.string.audio_input_usb_help)

            else -> stringResource(R.string.audio_input_device_help)
        }
        // Colour follows readiness alone, so a non-USB source that is not ready still shows its
        // device help, but in yellow.
        Text(
            inputStatus,
            color = if (state.audioInputReady) AjaMuted else AjaYellow,
            fontSize = 11.sp,
        )
        Box(contentAlignment = Alignment.TopStart) {
            // If no route in audioRoutes matches selectedAudioRouteId, including when the list is
            // empty, the label falls back to the system_device string.
            val route = state.audioRoutes.firstOrNull { it.id == state.selectedAudioRouteId }
            val routeLabel = route?.let { route -> localizedAudioRouteLabel(route) }
                ?: stringResource(R.string.system_device)
            // The border turns yellow while audioRouteReady is false, matching the yellow route
            // status line below.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { routeMenu.value = true },
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .55f),
                border = BorderStroke(
                    1.dp,
                    if (state.audioRouteReady) MaterialTheme.colorScheme.primary.copy(alpha = .8f) else AjaYellow,
                ),
            ) {
                AudioRouteSurfaceContent(state, routeLabel)
            }
            DropdownMenu(
                expanded = routeMenu.value,
                onDismissRequest = { routeMenu.value = false },
            ) {
                AudioRouteMenuContent(state, viewModel, routeMenu)
            }
        }
        val routeStatus = if (state.audioRouteReady) {
            stringResource(R.string.audio_route_ready)
        } else {
            stringResource(R.string.audio_route_waiting)
        }
        Text(
            routeStatus,
            color = if (state.audioRouteReady) AjaMuted else AjaYellow,
            fontSize = 11.sp,
        )
        HorizontalDivider()

        // Each toggle callback copies the audioSettings from the rendered snapshot and changes
        // only its own field. The fourth argument is the matching lock flag from userConfig.
        SettingRow(
            stringResource(R.string.echo_reduction),
            stringResource(R.string.echo_reduction_help),
            state.audioSettings.echoCancellation,
            state.userConfig.aec.locked,
            { viewModel.updateAudio(state.audioSettings.copy(echoCancellation = it)) },
        )
        SettingRow(
            stringResource(R.string.noise_reduction),
            stringResource(R.string.noise_reduction_help),
            state.audioSettings.noiseSuppression,
            state.userConfig.ns.locked,
            { viewModel.updateAudio(state.audioSettings.copy(noiseSuppression = it)) },
        )
        SettingRow(
            stringResource(R.string.auto_gain),
            stringResource(R.string.auto_gain_help),
            state.audioSettings.autoGainControl,
            state.userConfig.agc.locked,
            { viewModel.updateAudio(state.audioSettings.copy(autoGainControl = it)) },
        )
        // Unlike the other rows, this call passes no lock flag, and its callback is given as a
        // trailing lambda.
        SettingRow(
            "SPEECH",
            stringResource(R.string.speech_help),
            state.audioSettings.speechEnhancement,
        ) { viewModel.updateAudio(state.audioSettings.copy(speechEnhancement = it)) }
        // Reliability mode uses advancedLocked, the same flag that disables the packet latency
        // button below, so both are locked or unlocked together.
        SettingRow(
            stringResource(R.string.reliability_mode),
            stringResource(R.string.reliability_help),
            state.audioSettings.reliabilityMode,
            state.userConfig.advancedLocked,
            { viewModel.updateAudio(state.audioSettings.copy(reliabilityMode = it)) },
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) column takes all width the button does not need, which pushes the
            // latency button to the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.packet_latency),
                    fontWeight = FontWeight.SemiBold,
                )
                Text("AUTO / 10 / 20 / 40 / 100 ms", color = AjaMuted, fontSize = 11.sp)
            }
            Box(contentAlignment = Alignment.TopStart) {
                // When advancedLocked is true the button is disabled, so latencyMenu cannot be set
                // and the menu stays closed through this path.
                TextButton(
                    { latencyMenu.value = true },
                    enabled = !state.userConfig.advancedLocked,
                ) {
                    LatencyButtonContent(state)
                }
                DropdownMenu(
                    expanded = latencyMenu.value,
                    onDismissRequest = { latencyMenu.value = false },
                ) {
                    LatencyMenuContent(state, viewModel, latencyMenu)
                }
            }
        }
        // Only the LOW profile shows this warning, in yellow.
        if (state.audioSettings.latencyProfile == LatencyProfile.LOW) {
            Text(
                stringResource(R.string.low_latency_warning),
                color = AjaYellow,
                fontSize = 11.sp,
            )
        }
        // EXTREME gets a muted note instead. Because the profile has a single value, at most one
        // of these two texts appears, and any other profile shows neither.
        if (state.audioSettings.latencyProfile == LatencyProfile.EXTREME) {
            Text(
                stringResource(R.string.extreme_latency_note),
                color = AjaMuted,
                fontSize = 11.sp,
            )
        }
    }
}
