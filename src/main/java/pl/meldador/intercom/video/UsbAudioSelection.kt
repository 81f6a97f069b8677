/*
 * Closed set of three outcomes, so a when-expression over them can be exhaustive.
 */
package pl.meldador.intercom.video

/**
 * Only Selected carries an id.
 */
internal sealed interface UsbAudioSelection {
    data class Selected(val id: Int) : UsbAudioSelection
    data object Missing : UsbAudioSelection
    data object Ambiguous : UsbAudioSelection
}
