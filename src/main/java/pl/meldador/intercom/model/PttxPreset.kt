package pl.meldador.intercom.model

/**
 * Defaults are not spoken, LOW priority and no child items.
 */
data class PttxPreset(
    val id: String,
    val color: String,
    val text: String,
    val speak: Boolean = false,
    val defaultPriority: String = PTTX_DEFAULT_PRIORITY,
    val children: List<PttxItem> = emptyList(),
)
