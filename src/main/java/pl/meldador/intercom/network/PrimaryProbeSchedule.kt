package pl.meldador.intercom.network

/**
 * Starts with up to two quick probes when [immediate] is set, then uses a limited
 * rapid budget while the session is not operational before falling back to the
 * normal interval.
 */
class PrimaryProbeSchedule(
    immediate: Boolean,
    private val rapidIntervalMs: Long = RAPID_INTERVAL_MS,
    private val normalIntervalMs: Long = NORMAL_INTERVAL_MS,
    private val offlineRapidBudget: Int = OFFLINE_RAPID_BUDGET,
) {
    private var immediateProbesRemaining = if (immediate) 2 else 0
    private var offlineRapidRemaining = offlineRapidBudget

    /**
     * Only onProbeCompleted advances the immediate phase, so calls without it repeat the same
     * delay. With immediate set: 0, then 1.5 s.
     */
    fun nextDelayMs(sessionOperational: Boolean): Long {
        // An operational session refills the budget. By default an outage gets 20 rapid probes
        // (about 30 s) before 45 s spacing.
        if (sessionOperational) offlineRapidRemaining = offlineRapidBudget
        if (immediateProbesRemaining == 2) return 0L
        if (immediateProbesRemaining == 1) return rapidIntervalMs
        if (!sessionOperational && offlineRapidRemaining > 0) {
            offlineRapidRemaining--
            return rapidIntervalMs
        }
        return normalIntervalMs
    }

    fun onProbeCompleted() {
        if (immediateProbesRemaining > 0) immediateProbesRemaining--
    }

    companion object {
        const val RAPID_INTERVAL_MS = 1_500L
        const val NORMAL_INTERVAL_MS = 45_000L
        const val OFFLINE_RAPID_BUDGET = 20
    }
}
