/*
 * Decides how a session start proceeds and which persisted intent flags to keep. A start after
 * Android blocked it is marked, so the next start can announce that it resumed. A latch forced by
 * an admin is never restored.
 */
package pl.meldador.intercom.service

object SessionRecovery {
    fun start(
        origin: SessionStartOrigin,
        sdkInt: Int,
        activityVisible: Boolean,
        intent: PersistedSessionIntent,
    ): SessionRecoveryOutcome {
        // No active session gives a null decision and leaves the intent unchanged.
        if (!intent.sessionActive) {
            return SessionRecoveryOutcome(
                decision = null,
                intentAfter = intent,
                effectiveLatch = false,
                microphone = EffectiveMicrophone.OFF,
                resumedAfterSuspension = false,
            )
        }
        return when (SessionStartPolicy.decide(origin, sdkInt, activityVisible)) {
            // The microphone stays suspended, and the mark is kept for the next start.
            SessionStartDecision.REQUIRE_USER_RESUME -> SessionRecoveryOutcome(
                decision = SessionStartDecision.REQUIRE_USER_RESUME,
                intentAfter = intent.copy(suspendedByAndroid = true),
                effectiveLatch = false,
                microphone = EffectiveMicrophone.SUSPENDED_BY_ANDROID,
                resumedAfterSuspension = false,
            )
            SessionStartDecision.START -> {
                // For example, latch true with remoteLatchOwned true gives false; latch true with
                // false gives true.
                val effectiveLatch = intent.latch && !intent.remoteLatchOwned
                SessionRecoveryOutcome(
                    decision = SessionStartDecision.START,
                    intentAfter = intent.copy(
                        latch = effectiveLatch,
                        remoteLatchOwned = false,
                        suspendedByAndroid = false,
                    ),
                    effectiveLatch = effectiveLatch,
                    microphone = EffectiveMicrophone.RUNNING,
                    resumedAfterSuspension = intent.suspendedByAndroid,
                )
            }
        }
    }

    /**
     * Clears every flag, including the latch and the suspension mark.
     */
    fun disconnect(intent: PersistedSessionIntent): PersistedSessionIntent =
        intent.copy(
            sessionActive = false,
            latch = false,
            remoteLatchOwned = false,
            suspendedByAndroid = false,
        )
}
