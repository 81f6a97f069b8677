/*
 * Holds a possibly null input, with problem defaulting to null when omitted.
 */
package pl.meldador.intercom.video

data class UsbAudioInputLookup(
    val input: UsbProgramAudioInput?,
    val problem: String? = null,
)
