/*
 * Pairs a lock flag with an optional boolean; null value means unset, distinct from false.
 */
package pl.meldador.intercom.model

data class ManagedFlag(
    val locked: Boolean = false,
    val value: Boolean? = null
)
