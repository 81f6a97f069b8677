/*
 * Bundles source selection, camera choice and quality options for starting one publish.
 */
package pl.meldador.intercom.video

import org.json.JSONObject

/** Value object describing one video publish request. */
data class VideoPublishRequest(
    val displayName: String,
    val sourceType: String = "camera",
    val profile: VideoProfile = VideoProfile.FULL_HD,
    val deviceId: String? = null,
    val usbDeviceKey: String? = null,
    val cameraId: String? = null,
    val frontCamera: Boolean = false,
    val autoQuality: Boolean = true,
) {
    /**
     * Only the trimmed name, source type and profile name go into the JSON; device, camera and
     * quality fields stay local.
     */
    fun metadata(): JSONObject = JSONObject()
        .put("displayName", displayName.trim())
        .put("sourceType", sourceType)
        .put("profile", profile.name)
}
