/*
 * Preset entry with text and color, off for speech and on the shared default priority unless set.
 */
package pl.meldador.intercom.model

data class PttxItem(
    val text: String,
    val color: String,
    val speak: Boolean = false,
    val defaultPriority: String = PTTX_DEFAULT_PRIORITY
)
