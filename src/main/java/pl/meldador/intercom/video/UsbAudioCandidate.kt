/*
 * Pairs a numeric id with a product name; equality compares both fields.
 */
package pl.meldador.intercom.video

internal data class UsbAudioCandidate(
    val id: Int,
    val productName: String,
)
