/*
 * Provides the building blocks of the settings screen: a switch row, and a surface and a menu for
 * each of the input source, the audio output route and the latency profile. Each surface
 * composable shows the current choice from AppState. Each menu composable lists the options, sends
 * the chosen one to the view model and closes the menu through the shared MutableState it is
 * given. SelectedMark adds a check only to the option that matches the state, and the route and
 * latency labels are built by helper functions that the surfaces and menus share.
 */
package pl.meldador.intercom.ui

import android.media.AudioDeviceInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.AudioRoute
import pl.meldador.intercom.model.LatencyProfile
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaYellow

/** A switch row; a locked row is managed by the admin and cannot be changed. */
@Composable
internal fun SettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    locked: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle target, with the Switch role; a locked row disables the toggle,
    // so clicks do nothing.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = !locked, role = Role.Switch, onValueChange = onChange),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = AjaMuted, fontSize = 11.sp)
            if (locked) Text(stringResource(R.string.managed_by_admin), color = AjaYellow, fontSize = 11.sp)
        }
        // A null onCheckedChange makes the switch display-only, so the row handles every click and
        // toggles the value only once.
        Switch(checked = checked, onCheckedChange = null, enabled = !locked)
    }
}

@Composable
internal fun InputSourceSurfaceContent(state: AppState) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(stringResource(R.string.audio_input_source), color = AjaMuted, fontSize = 11.sp)
        Text(
            if (state.audioInputSource == AudioInputSource.USB_HDMI) {
                // listOfNotNull drops a missing device label, leaving only the USB/HDMI text; with
                // a label, the two parts are joined by a middle dot.
                listOfNotNull(stringResource(R.string.audio_input_usb_hdmi), state.usbAudioInputLabel).joinToString(" · ")
            } else {
                stringResource(R.string.audio_input_device)
            },
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun InputSourceMenuContent(state: AppState, viewModel: IntercomViewModel, menu: MutableState<Boolean>) {
    // Each option selects its source and then closes the menu; the check mark follows state, so it
    // moves only once the state reports the new source.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.audio_input_device)) },
        onClick = {
            viewModel.selectAudioInputSource(AudioInputSource.DEVICE)
            menu.value = false
        },
        trailingIcon = { SelectedMark(state.audioInputSource == AudioInputSource.DEVICE) },
    )
    // USB/HDMI can be chosen only while such an input is present.
    DropdownMenuItem(
        text = { Text(listOfNotNull(stringResource(R.string.audio_input_usb_hdmi), state.usbAudioInputLabel).joinToString(" · ")) },
        onClick = {
            viewModel.selectAudioInputSource(AudioInputSource.USB_HDMI)
            menu.value = false
        },
        enabled = state.usbAudioInputAvailable,
        trailingIcon = { SelectedMark(state.audioInputSource == AudioInputSource.USB_HDMI) },
    )
}

/** The route's device type in the app language; an unknown type keeps the route's own label. */
@Composable
internal fun localizedAudioRouteLabel(route: AudioRoute): String {
    // The USB headset and generic USB device types share one label; any other type shows
    // route.label unchanged.
    val label = when (route.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> stringResource(R.string.audio_device_earpiece)
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> stringResource(R.string.audio_device_phone_speaker)
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> stringResource(R.string.audio_device_wired_headset)
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> stringResource(R.string.audio_device_wired_headphones)
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> stringResource(R.string.audio_device_usb)
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> stringResource(R.string.audio_device_bluetooth)
        AudioDeviceInfo.TYPE_BLE_HEADSET -> stringResource(R.string.audio_device_bluetooth_le)
        AudioDeviceInfo.TYPE_HEARING_AID -> stringResource(R.string.audio_device_hearing_aid)
        else -> route.label
    }
    // An unavailable route is the remembered device the app is waiting for.
    return if (route.available) label else stringResource(R.string.audio_device_waiting, label)
}

@Composable
internal fun AudioRouteSurfaceContent(state: AppState, routeLabel: String) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(stringResource(R.string.audio_output_section), color = AjaMuted, fontSize = 11.sp)
        Text(
            routeLabel,
            color = if (state.audioRouteReady) Color.Unspecified else AjaYellow,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun AudioRouteMenuContent(state: AppState, viewModel: IntercomViewModel, menu: MutableState<Boolean>) {
    // While no routes are known, a disabled placeholder is shown, and the forEach below adds
    // nothing.
    if (state.audioRoutes.isEmpty()) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.detecting_audio_devices)) },
            onClick = {},
            enabled = false,
        )
    }
    // Unavailable routes stay listed but disabled, and the selected one still shows its check
    // mark.
    state.audioRoutes.forEach { route ->
        DropdownMenuItem(
            text = { Text(localizedAudioRouteLabel(route)) },
            onClick = {
                viewModel.selectAudioRoute(route.id)
                menu.value = false
            },
            enabled = route.available,
            trailingIcon = { SelectedMark(route.id == state.selectedAudioRouteId) },
        )
    }
}

@Composable
internal fun RowScope.LatencyButtonContent(state: AppState) {
    // For example, with AUTO resolving to a profile whose ptimeMs is 20, the label reads "AUTO ·
    // 20 ms"; while no resolved profile is known, it reads just "AUTO".
    val profile = state.audioSettings.latencyProfile
    // AUTO also shows the profile it currently resolves to.
    val resolved = state.autoLatencyResolvedProfile
    Text(
        if (profile == LatencyProfile.AUTO && resolved != null) {
            "${latencyLabel(profile)} · ${latencyLabel(resolved)}"
        } else {
            latencyLabel(profile)
        },
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun LatencyMenuContent(state: AppState, viewModel: IntercomViewModel, menu: MutableState<Boolean>) {
    // Options appear in this fixed order; each choice copies the current audio settings with only
    // the latency profile changed.
    listOf(LatencyProfile.AUTO, LatencyProfile.LOW, LatencyProfile.STANDARD, LatencyProfile.STABLE, LatencyProfile.EXTREME)
        .forEach { profile ->
            DropdownMenuItem(
                text = { Text(latencyLabel(profile)) },
                onClick = {
                    viewModel.updateAudio(state.audioSettings.copy(latencyProfile = profile))
                    menu.value = false
                },
                trailingIcon = { SelectedMark(state.audioSettings.latencyProfile == profile) },
            )
        }
}

// Same wording as the help line under the packet-latency title.
private fun latencyLabel(profile: LatencyProfile): String =
    if (profile == LatencyProfile.AUTO) "AUTO" else "${profile.ptimeMs} ms"

@Composable
private fun SelectedMark(selected: Boolean) {
    // An unselected option draws nothing, leaving its trailing slot empty.
    if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = AjaYellow)
}
