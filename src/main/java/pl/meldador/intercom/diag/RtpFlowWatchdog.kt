/*
 * Decides, per object id, when an RTP stream that should be flowing has stalled, and returns a
 * recovery request. Each evaluate call first evicts stale objects, then clears tracking whenever
 * the stream should not flow, is closed or paused, or its transport is not connected. After an
 * activation grace period it counts consecutive zero-delta samples, and reaching the threshold
 * outside the cooldown yields an RtpWatchdogRecovery. All methods share the instance lock over the
 * per-object map.
 */
package pl.meldador.intercom.diag

class RtpFlowWatchdog(
    private val zeroSamplesBeforeRecovery: Int = DEFAULT_ZERO_SAMPLES,
    private val activationGraceMs: Long = DEFAULT_ACTIVATION_GRACE_MS,
    private val recoveryCooldownMs: Long = DEFAULT_RECOVERY_COOLDOWN_MS,
) {
    /**
     * A null eligibleSinceMs means the grace clock has not started, and Long.MIN_VALUE means no
     * recovery has happened yet.
     */
    private data class State(
        var eligibleSinceMs: Long? = null,
        var consecutiveZeros: Int = 0,
        var lastRecoveryAtMs: Long = Long.MIN_VALUE,
        var lastSeenAtMs: Long = 0L,
    )

    private val states = mutableMapOf<String, State>()

    init {
        require(zeroSamplesBeforeRecovery > 0)
        require(activationGraceMs >= 0)
        require(recoveryCooldownMs >= 0)
    }

    @Synchronized
    fun evaluate(
        sample: RtpFlowSample,
        expectedToFlow: Boolean,
    ): RtpWatchdogRecovery? {
        val stats = sample.stats
        val entry = sample.entry
        // Drop state for other objects not seen within the stale window.
        states.entries.removeAll { (key, st) ->
            key != entry.objectId && sample.observedAtMs - st.lastSeenAtMs > STALE_OBJECT_MS
        }
        val state = states.getOrPut(entry.objectId) { State() }
        state.lastSeenAtMs = sample.observedAtMs

        val healthyTransport =
            stats.dtlsState.equals("connected", ignoreCase = true) &&
                (
                    stats.iceState.equals("connected", ignoreCase = true) ||
                        stats.iceState.equals("completed", ignoreCase = true)
                )

        // Any ineligible sample clears the grace clock and the zero count, so the grace period
        // restarts from the next eligible sample.
        if (!expectedToFlow || entry.closed || entry.paused || !healthyTransport) {
            state.eligibleSinceMs = null
            state.consecutiveZeros = 0
            return null
        }

        val eligibleSince = state.eligibleSinceMs
        // The first eligible sample only starts the grace clock.
        if (eligibleSince == null) {
            state.eligibleSinceMs = sample.observedAtMs
            state.consecutiveZeros = 0
            return null
        }
        // With the defaults, if eligibility starts at 10_000 ms, samples before 13_000 ms are
        // ignored.
        if (sample.observedAtMs - eligibleSince < activationGraceMs) return null

        // A missing delta neither counts toward nor resets the zero streak.
        val delta = sample.deltaPackets ?: return null
        if (delta > 0) {
            state.consecutiveZeros = 0
            return null
        }
        // A negative delta returns early and leaves the count unchanged.
        if (delta != 0L) return null

        state.consecutiveZeros += 1
        // With the default of 2, two zero-delta samples in a row after the grace period trigger
        // recovery.
        if (state.consecutiveZeros < zeroSamplesBeforeRecovery) return null

        val lastRecovery = state.lastRecoveryAtMs
        // A recovery at 20_000 ms blocks another until 32_000 ms, while zero samples keep adding
        // to the count meanwhile.
        if (
            lastRecovery != Long.MIN_VALUE &&
            sample.observedAtMs - lastRecovery < recoveryCooldownMs
        ) {
            return null
        }

        // Read before the reset below so the report carries the streak length.
        val consecutive = state.consecutiveZeros
        state.lastRecoveryAtMs = sample.observedAtMs
        // Restart the activation grace window so the next recovery needs a fresh
        // `zeroSamplesBeforeRecovery` of evidence too.
        state.eligibleSinceMs = sample.observedAtMs
        state.consecutiveZeros = 0

        return RtpWatchdogRecovery(
            role = entry.role,
            channelId = entry.channelId,
            objectId = entry.objectId,
            producerId = entry.producerId,
            talkerId = entry.talkerId,
            consecutiveZeroSamples = consecutive,
            detectedAtMs = sample.observedAtMs,
        )
    }

    @Synchronized
    fun retainObjects(objectIds: Set<String>) {
        // Only the listed ids keep state, and any other id starts with a fresh State if it is seen
        // again.
        states.keys.retainAll(objectIds)
    }

    @Synchronized
    fun reset() {
        states.clear()
    }

    companion object {
        // Objects not seen for over 5 minutes are evicted.
        const val STALE_OBJECT_MS = 5 * 60 * 1000L

        const val DEFAULT_ZERO_SAMPLES = 2
        const val DEFAULT_ACTIVATION_GRACE_MS = 3_000L
        const val DEFAULT_RECOVERY_COOLDOWN_MS = 12_000L
    }
}
