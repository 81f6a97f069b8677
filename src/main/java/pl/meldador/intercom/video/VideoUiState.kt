/*
 * Holds the whole video state as one immutable value. Because it is a data class, a change is made
 * with copy() on the fields that differ, and equality compares every field. This lets an unchanged
 * state be recognised as equal.
 */
package pl.meldador.intercom.video

/**
 * Every property has a default, so VideoUiState() is a valid starting value: nothing listed, not
 * publishing or capturing, VIDEO_OFF, AUTO view and FOLLOW_PTT publishing. For
 * effectiveVideoChannelIds, null and an empty list are distinct values.
 */
data class VideoUiState(
    val qualityDiagnostics: String = "",
    val captureDiagnostics: String = "",
    val sources: List<VideoSourceInfo> = emptyList(),
    val usbDevices: List<UsbVideoDevice> = emptyList(),
    val channelActivity: Map<String, Int> = emptyMap(),
    val routingChannels: List<String> = emptyList(),
    val effectiveVideoChannelIds: List<String>? = null,
    val mode: VideoViewMode = VideoViewMode.AUTO,
    val mainProducerId: String? = null,
    val ownProducerId: String? = null,
    val publishing: Boolean = false,
    val starting: Boolean = false,
    val captureActive: Boolean = false,
    val publishMode: VideoPublishMode = VideoPublishMode.FOLLOW_PTT,
    val publishSettings: VideoPublishSettings = VideoPublishSettings(),
    val remoteCameraPermissionRequest: Long = 0L,
    val adminPreviewArmed: Boolean = false,
    val adminPreviewWatching: Boolean = false,
    val sourceUnavailable: Boolean = false,
    val sourceUnavailableAttempt: Long = 0L,
    val runtimeState: VideoRuntimeState = VideoRuntimeState.VIDEO_OFF,
    val publishStatus: String = "",
    val watchStatus: String = "",
    val selectedProducerId: String? = null,
    val usbStatus: String = "",
    val canSwitchCamera: Boolean = false,
    val liveCameraFront: Boolean? = null,
)
