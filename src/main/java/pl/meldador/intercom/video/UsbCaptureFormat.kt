/*
 * Holds a sample rate and channel count as plain integers, with no range checks.
 */
package pl.meldador.intercom.video

internal data class UsbCaptureFormat(
    val sampleRate: Int,
    val channels: Int,
)
