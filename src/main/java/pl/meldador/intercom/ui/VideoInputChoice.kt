/*
 * Holds one selectable video input: its label, source type, and optional camera, device or USB
 * details.
 */
package pl.meldador.intercom.ui

internal data class VideoInputChoice(
    val label: String,
    val sourceType: String,
    val cameraId: String? = null,
    val frontCamera: Boolean = false,
    val deviceId: String? = null,
    val usbDeviceKey: String? = null,
    val usbPermitted: Boolean = false,
)
