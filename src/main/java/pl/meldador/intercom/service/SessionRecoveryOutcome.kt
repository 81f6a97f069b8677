/*
 * The start decision, the flags to persist and the latch to apply.
 */
package pl.meldador.intercom.service

data class SessionRecoveryOutcome(
    val decision: SessionStartDecision?,
    val intentAfter: PersistedSessionIntent,
    val effectiveLatch: Boolean,
    val microphone: EffectiveMicrophone,
    val resumedAfterSuspension: Boolean,
)
