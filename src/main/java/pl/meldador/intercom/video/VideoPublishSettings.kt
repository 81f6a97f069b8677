/*
 * Holds editable publish settings and turns them into a request.
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

/** Small UI-independent model of the video publish settings. */
data class VideoPublishSettings(
    val displayName: String = UiText.get(R.string.vc_default_stream_name),
    val sourceType: String = "camera",
    val profile: VideoProfile = VideoProfile.FULL_HD,
    val cameraId: String? = null,
    val deviceId: String? = null,
    val usbDeviceKey: String? = null,
    val frontCamera: Boolean = false,
    val autoQuality: Boolean = true,
) {
    /**
     * Arguments are positional and follow the request's order, not this class's, so reordering
     * either constructor swaps values silently; a blank name falls back to the default.
     */
    fun request() = VideoPublishRequest(
        displayName.ifBlank { UiText.get(R.string.vc_default_stream_name) },
        sourceType, profile, deviceId, usbDeviceKey, cameraId, frontCamera, autoQuality,
    )
}
