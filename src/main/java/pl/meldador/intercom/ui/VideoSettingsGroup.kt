/*
 * Emits the video rows directly into the caller's column. It reads AppState.video and the user
 * configuration, and writes back only through IntercomCommand values. The source choices are
 * rebuilt on each recomposition from the phone cameras, which are looked up once per composition
 * entry, and from the USB devices held in state. The chosen source is found by matching against
 * the stored publish settings. Source, quality and auto quality each replace the whole
 * VideoPublishSettings through one save lambda, while publish mode, routing and channel selection
 * each have their own command.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaYellow
import pl.meldador.intercom.video.VideoProfile
import pl.meldador.intercom.video.VideoPublishMode
import pl.meldador.intercom.video.VideoPublishSettings
import pl.meldador.intercom.video.availablePhoneCameras
import pl.meldador.intercom.video.canPublishVideo
import pl.meldador.intercom.video.effectiveVideoTxChannels

/**
 * Video group of the settings sheet: source, stream name, quality, publish mode and TX routing.
 * Source and quality changes are saved at once; the stream name with its own Save button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VideoSettingsGroup(state: AppState, viewModel: IntercomViewModel) {
    val context = LocalContext.current
    val video = state.video
    val settings = video.publishSettings
    // Each save sends a full copy of the current settings with only the edited fields changed.
    val save = { next: VideoPublishSettings -> viewModel.command(IntercomCommand.SetVideoPublishSettings(next)) }
    // The camera list is read once while this group stays in composition, whereas USB devices come
    // from state and follow its updates.
    val cameras = remember { availablePhoneCameras(context) }
    // Phone cameras come first, then USB devices. Each choice is given only the ids its own source
    // type uses.
    val choices = cameras.map { VideoInputChoice(it.label, "camera", cameraId = it.id, frontCamera = it.frontFacing) } +
        video.usbDevices.map { VideoInputChoice(it.label, "usb_capture", deviceId = it.id, usbDeviceKey = it.stableKey, usbPermitted = it.permitted) }
    // Without a stored camera id the first camera of the stored facing is the one used.
    val selected = choices.firstOrNull {
        // A USB source is matched by its stable key, not by its device id.
        if (settings.sourceType == "usb_capture") {
            it.sourceType == "usb_capture" && it.usbDeviceKey == settings.usbDeviceKey
        } else {
            // A stored camera id that matches no camera leaves nothing selected, because the
            // facing test applies only when the stored id is null.
            it.sourceType == "camera" && (it.cameraId == settings.cameraId || settings.cameraId == null && it.frontCamera == settings.frontCamera)
        }
    }
    // The draft name is reset whenever the saved name changes, so an update to the saved name
    // discards any unsaved typing.
    val name = remember(settings.displayName) { mutableStateOf(settings.displayName) }

    SettingsLabel(stringResource(R.string.settings_video))
    // Only one status line shows, taken in this order: camera disabled by admin, then no transmit
    // permission, then the publish status text.
    val status = when {
        !state.canUseCamera -> stringResource(R.string.video_camera_disabled_by_admin)
        !state.canPublishVideo -> stringResource(R.string.video_no_tx_permission)
        video.publishStatus.isNotEmpty() -> video.publishStatus
        else -> null
    }
    if (status != null) Text(status, color = AjaYellow, fontSize = 11.sp)
    // The USB status is independent of the status above and shows whenever it is non-empty.
    if (video.usbStatus.isNotEmpty()) Text(video.usbStatus, color = AjaMuted, fontSize = 11.sp)

    Text(stringResource(R.string.video_source), fontWeight = FontWeight.SemiBold)
    if (choices.isEmpty()) Text(stringResource(R.string.vu_no_camera_or_usb), color = AjaMuted, fontSize = 11.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selecting a chip copies all five source fields from the choice. Switching from USB to a
        // camera therefore also overwrites the stored USB fields.
        choices.forEach { choice ->
            FilterChip(
                selected = choice == selected,
                onClick = {
                    save(
                        settings.copy(
                            sourceType = choice.sourceType,
                            cameraId = choice.cameraId,
                            frontCamera = choice.frontCamera,
                            deviceId = choice.deviceId,
                            usbDeviceKey = choice.usbDeviceKey,
                        ),
                    )
                },
                label = { Text(choice.label) },
            )
        }
    }
    // A USB device needs the user's consent before it can be opened.
    if (selected?.sourceType == "usb_capture" && !selected.usbPermitted) {
        // The non-null assertion relies on every usb_capture choice built above being given its
        // device's id.
        OutlinedButton(
            onClick = { viewModel.command(IntercomCommand.RequestUsbVideoPermission(selected.deviceId!!)) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.vu_usb_allow_access))
        }
    }
    // Switching is offered only while capture is running and switching is possible; no settings
    // are saved from here.
    if (video.canSwitchCamera && video.captureActive) {
        OutlinedButton(onClick = { viewModel.command(IntercomCommand.SwitchCamera) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.camera_switch))
        }
    }

    SettingsField(name.value, { name.value = it }, stringResource(R.string.video_stream_name), KeyboardType.Text)
    // Save appears while the untrimmed draft differs from the saved name, so typing only trailing
    // spaces shows it. Saving stores the trimmed text.
    if (name.value != settings.displayName) {
        OutlinedButton(onClick = { save(settings.copy(displayName = name.value.trim())) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.save))
        }
    }

    Text(stringResource(R.string.video_quality), fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per VideoProfile entry, labelled by its height: a profile of height
        // 720 reads 720p.
        VideoProfile.entries.forEach { profile ->
            FilterChip(
                selected = settings.profile == profile,
                onClick = { save(settings.copy(profile = profile)) },
                label = { Text("${profile.height}p") },
            )
        }
    }
    // The help text switches between its on and off wording with the current value.
    SettingRow(
        stringResource(R.string.vu_auto_quality),
        stringResource(if (settings.autoQuality) R.string.vu_auto_quality_info_on else R.string.vu_auto_quality_info_off),
        settings.autoQuality,
    ) { save(settings.copy(autoQuality = it)) }

    Text(stringResource(R.string.video_publish_mode), fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Publish mode is read from video.publishMode rather than from the publish settings, and
        // it is set through its own command.
        listOf(
            VideoPublishMode.OFF to R.string.vc_mode_off,
            VideoPublishMode.FOLLOW_PTT to R.string.vc_mode_follow_ptt,
            VideoPublishMode.ALWAYS_ON to R.string.vc_mode_always,
        ).forEach { (mode, label) ->
            FilterChip(
                selected = video.publishMode == mode,
                onClick = { viewModel.command(IntercomCommand.SetVideoPublishMode(mode)) },
                label = { Text(stringResource(label)) },
            )
        }
    }

    Text(stringResource(R.string.video_routing), fontWeight = FontWeight.SemiBold)
    // When the admin locks the selection, the routing and channel chips stay visible but are
    // disabled.
    val locked = state.userConfig.videoTxSelectionLocked
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            VideoTxRoutingMode.FOLLOW_TALK to R.string.video_routing_follow_talk,
            VideoTxRoutingMode.INDEPENDENT to R.string.video_routing_independent,
        ).forEach { (mode, label) ->
            FilterChip(
                selected = state.videoTxRoutingMode == mode,
                onClick = { viewModel.command(IntercomCommand.SetVideoTxRoutingMode(mode)) },
                enabled = !locked,
                label = { Text(stringResource(label)) },
            )
        }
    }
    if (locked) Text(stringResource(R.string.managed_by_admin), color = AjaYellow, fontSize = 11.sp)
    if (state.videoTxRoutingMode == VideoTxRoutingMode.INDEPENDENT) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only channels whose permission entry grants video transmit are offered, so a channel
            // with no permission entry is left out. A channel without a name is labelled by its
            // id.
            state.channels.filter { state.permissions[it]?.videoTx == true }.forEach { channel ->
                FilterChip(
                    selected = channel in state.selectedVideoTxChannelIds,
                    onClick = { viewModel.command(IntercomCommand.ToggleVideoTxSelection(channel)) },
                    enabled = !locked,
                    label = { Text(stringResource(R.string.video_tx_channel, state.channelNames[channel] ?: channel)) },
                )
            }
        }
    }
    // The effective channel list is derived from state, and it is what the text below reports. An
    // empty list is shown in warning yellow.
    val effective = state.effectiveVideoTxChannels
    Text(
        if (effective.isEmpty()) {
            stringResource(R.string.video_no_tx_selection)
        } else {
            stringResource(R.string.video_routing_effective, effective.joinToString { state.channelNames[it] ?: it })
        },
        color = if (effective.isEmpty()) AjaYellow else AjaMuted,
        fontSize = 11.sp,
    )
    // Filled by the video session's periodic tick while the video is published.
    val diagnostics = listOf(video.qualityDiagnostics, video.captureDiagnostics).filter { it.isNotBlank() }
    // Blank diagnostic strings are dropped first, and nothing shows unless the video is
    // publishing. When both strings are present, they print on separate lines.
    if (video.publishing && diagnostics.isNotEmpty()) {
        Text(stringResource(R.string.video_diagnostics), fontWeight = FontWeight.SemiBold)
        Text(diagnostics.joinToString("\n"), color = AjaMuted, fontSize = 11.sp)
    }
}
