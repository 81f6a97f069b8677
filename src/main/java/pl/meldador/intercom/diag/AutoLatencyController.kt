package pl.meldador.intercom.diag

import pl.meldador.intercom.model.LatencyProfile

/**
 * Decides the AUTO resolved profile from one [NetworkQualitySample].
 *
 * Degrading to a higher step is immediate; recovering one step needs
 * [recoveryStableMs] of sustained healthy samples to avoid bouncing. Streak
 * timing uses the samples' own observation timestamps.
 */
class AutoLatencyController(
    private val recoveryStableMs: Long = DEFAULT_RECOVERY_STABLE_MS,
    private val monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    companion object {
        /**
         * Order runs from lowest latency to most resilient, and the index is the rank. Recovery
         * steps to index - 1, so reordering changes which profile comes next.
         */
        private val STEPS = arrayOf(
            LatencyProfile.LOW,
            LatencyProfile.STANDARD,
            LatencyProfile.STABLE,
            LatencyProfile.EMERGENCY,
        )
        private val RANK = STEPS.withIndex().associate { (i, p) -> p to i }

        const val DEFAULT_RECOVERY_STABLE_MS = 30_000L

        // Emergency triggers (RTT only together with a stable-level signal)
        const val EMERGENCY_RTT_MS = 200.0
        const val EMERGENCY_JITTER_MS = 80.0
        const val EMERGENCY_JITTER_BUFFER_TARGET_MS = 250.0
        const val EMERGENCY_LOSS_RATIO = 0.08

        // Stable triggers
        const val STABLE_RTT_MS = 60.0
        const val STABLE_JITTER_MS = 30.0
        const val STABLE_JITTER_BUFFER_TARGET_MS = 80.0
        const val STABLE_LOSS_RATIO = 0.02

        // Low eligibility: a local/private network with comfortably healthy metrics.
        // NOT a "healthy public internet" proof.
        const val LOW_RTT_MS = 15.0
        const val LOW_JITTER_MS = 5.0
        const val LOW_JITTER_BUFFER_TARGET_MS = 30.0
        const val LOW_LOSS_RATIO = 0.005
    }

    @Volatile
    var resolvedProfile: LatencyProfile = LatencyProfile.STANDARD
        private set

    /** Most recent observed sample. */
    @Volatile
    var lastSample: NetworkQualitySample? = null
        private set

    private var recoveryStreakSinceMs: Long? = null

    @Synchronized
    fun observe(sample: NetworkQualitySample): LatencyProfile? {
        lastSample = sample
        val required = requiredCeiling(sample)
        val currentRank = RANK.getValue(resolvedProfile)
        val requiredRank = RANK.getValue(required)
        return when {
            requiredRank > currentRank -> {
                // Degrade now (immediate).
                recoveryStreakSinceMs = null
                resolvedProfile = required
                required
            }
            requiredRank < currentRank -> {
                // Possible recovery: one step up, only after a sustained healthy streak.
                val next = STEPS[currentRank - 1]
                val since = recoveryStreakSinceMs
                // The first healthy sample only starts the streak, so recovery is never immediate.
                if (since == null) {
                    recoveryStreakSinceMs = sample.observedAtMs
                    null
                } else if (sample.observedAtMs - since >= recoveryStableMs) {
                    recoveryStreakSinceMs = null
                    resolvedProfile = next
                    next
                } else {
                    null
                }
            }
            else -> {
                // A sample that requires exactly the current profile breaks the recovery streak.
                recoveryStreakSinceMs = null
                null
            }
        }
    }

    @Synchronized
    fun reset() {
        // Reset returns to STANDARD, not LOW, and clears any streak in progress.
        resolvedProfile = LatencyProfile.STANDARD
        recoveryStreakSinceMs = null
        lastSample = null
    }

    private fun requiredCeiling(sample: NetworkQualitySample): LatencyProfile {
        val emergency =
            (sample.jitterMs != null && sample.jitterMs >= EMERGENCY_JITTER_MS) ||
                (sample.jitterBufferTargetDelayMs != null && sample.jitterBufferTargetDelayMs >= EMERGENCY_JITTER_BUFFER_TARGET_MS) ||
                (sample.packetLossRatio != null && sample.packetLossRatio >= EMERGENCY_LOSS_RATIO)

        val stableSignal =
            (sample.jitterMs != null && sample.jitterMs >= STABLE_JITTER_MS) ||
                (sample.jitterBufferTargetDelayMs != null && sample.jitterBufferTargetDelayMs >= STABLE_JITTER_BUFFER_TARGET_MS) ||
                (sample.packetLossRatio != null && sample.packetLossRatio >= STABLE_LOSS_RATIO) ||
                sample.concealmentGrowing == true
        // A high RTT alone is not an emergency; it escalates only with another stable-level signal.
        val emergencyRtt = sample.rttMs != null && sample.rttMs >= EMERGENCY_RTT_MS && stableSignal
        // Emergency is checked first, so a sample meeting both emergency and stable triggers
        // resolves to EMERGENCY.
        if (emergency || emergencyRtt) return LatencyProfile.EMERGENCY

        // A network reported as non-local always sits on STABLE.
        val stable =
            sample.isLocalNetwork == false ||
                (sample.rttMs != null && sample.rttMs >= STABLE_RTT_MS) ||
                stableSignal
        if (stable) return LatencyProfile.STABLE

        // LOW needs a network explicitly reported as local/private with
        // jitter-buffer-target and packet-loss evidence below the LOW thresholds,
        // no RTT or jitter at or above them, and no growing concealment.
        // Anything short of that sits on STANDARD.
        if (
            sample.isLocalNetwork != true ||
            sample.jitterBufferTargetDelayMs == null ||
            sample.jitterBufferTargetDelayMs >= LOW_JITTER_BUFFER_TARGET_MS ||
            sample.packetLossRatio == null ||
            sample.packetLossRatio >= LOW_LOSS_RATIO ||
            (sample.rttMs != null && sample.rttMs >= LOW_RTT_MS) ||
            (sample.jitterMs != null && sample.jitterMs >= LOW_JITTER_MS) ||
            sample.concealmentGrowing == true
        ) {
            return LatencyProfile.STANDARD
        }
        return LatencyProfile.LOW
    }
}
