/*
 * Holds two lock flags and an optional reset value; defaults mean unlocked and no reset value.
 */
package pl.meldador.intercom.model

data class ManagedControls(
    val volumesLocked: Boolean = false,
    val advancedLocked: Boolean = false,
    val volumeResetAt: Long? = null
)
