/*
 * Pairs a lock flag with optional channel names; null differs from an empty list.
 */
package pl.meldador.intercom.model

data class ManagedSelection(
    val locked: Boolean = false,
    val channels: List<String>? = null
)
