package pl.meldador.intercom.diag

import pl.meldador.intercom.rtc.AudioResilienceTier

/**
 * Listener-side loss/concealment classifier.
 *
 * Turns receive-side RTP counters (packet loss and concealed samples) into an
 * [AudioResilienceTier] per talker. The loss ratio is the lost-packet delta
 * divided by received plus lost packets; the concealment ratio is the
 * concealed-sample growth divided by the samples expected for the elapsed
 * time between two polls.
 *
 * Only inbound (`recv`) entries with a non-blank talker id are considered;
 * outbound entries are ignored entirely.
 *
 * [Report]s are emitted only on a TIER TRANSITION for a talker, so repeated
 * polls in one state produce no repeats.
 *
 * Not thread-safe on its own.
 */
class ListenQualityReporter(
    private val maxSampleAgeMs: Long = 15_000L,
) {

    private data class Previous(
        val packetsLost: Long?,
        val concealedSamples: Long?,
        val atMs: Long,
    )

    /** One report per talker tier transition — emitted ONLY when the tier changed. */
    data class Report(
        val talkerId: String,
        val tier: AudioResilienceTier,
        val lossRatio: Double?,
        val concealmentRatio: Double?,
    )

    private val previousByObject = mutableMapOf<String, Previous>()
    private val lastTierByTalker = mutableMapOf<String, AudioResilienceTier>()

    fun observe(sample: RtpFlowSample): Report? {
        /**
         * Tiers are keyed by the trimmed talker id, so forgetTalker needs the trimmed form.
         */
        if (sample.entry.role != RtpStatsRole.RECV) return null
        val talkerId = sample.entry.talkerId?.trim().orEmpty()
        if (talkerId.isEmpty()) return null
        val prior = previousByObject[sample.entry.objectId]
        /**
         * The baseline is replaced before the age check, so a first, stale or out-of-order sample
         * still becomes the reference for the next poll.
         */
        previousByObject[sample.entry.objectId] = Previous(
            sample.stats.packetsLost,
            sample.stats.concealedSamples,
            sample.observedAtMs,
        )
        if (prior == null) return null
        val ageMs = sample.observedAtMs - prior.atMs
        /**
         * Zero or negative age covers duplicate and out-of-order timestamps. A gap over
         * maxSampleAgeMs is treated as too coarse to rate.
         */
        if (ageMs <= 0L || ageMs > maxSampleAgeMs) return null

        val lossRatio = lossRatio(prior.packetsLost, sample.stats.packetsLost, sample.deltaPackets)
        val concealmentRatio = concealmentRatio(
            prior.concealedSamples, sample.stats.concealedSamples, ageMs,
        )
        if (lossRatio == null && concealmentRatio == null) return null

        val tier = tierFor(lossRatio, concealmentRatio)
        /**
         * The first classification for a talker is always reported, even when it is NORMAL.
         */
        if (lastTierByTalker[talkerId] == tier) return null
        lastTierByTalker[talkerId] = tier
        return Report(talkerId, tier, lossRatio, concealmentRatio)
    }

    /** Drop all stored counters and tiers. */
    fun reset() {
        previousByObject.clear()
        lastTierByTalker.clear()
    }

    /** Drop one talker's remembered tier. */
    fun forgetTalker(talkerId: String) {
        // Stored counters are kept, so the talker's next rated sample reports its tier again.
        lastTierByTalker.remove(talkerId)
    }

    private fun lossRatio(previous: Long?, current: Long?, deltaPackets: Long?): Double? {
        if (previous == null || current == null || deltaPackets == null) return null
        val lostDelta = current - previous
        if (lostDelta < 0L) return null // restart/regression; skip the sample
        // Example: lost goes 100 -> 105 with 95 packets received, giving 5 / 100 = 0.05, which is
        // DEGRADED.
        val expected = deltaPackets + lostDelta
        if (expected <= 0L) return null
        return (lostDelta.toDouble() / expected.toDouble()).coerceIn(0.0, 1.0)
    }

    private fun concealmentRatio(previous: Long?, current: Long?, ageMs: Long): Double? {
        if (previous == null || current == null) return null
        val concealedDelta = current - previous
        if (concealedDelta < 0L) return null // restart/regression; skip the sample
        // Example: 2_000 ms gives 96_000 expected samples. With 9_600 concealed that is 0.10,
        // which is DEGRADED (at least 0.06, below 0.15).
        val expectedSamples = ageMs / 1000.0 * SAMPLE_RATE_HZ
        if (expectedSamples <= 0.0) return null
        return (concealedDelta / expectedSamples).coerceIn(0.0, 1.0)
    }

    /**
     * A null ratio counts as 0, and either ratio alone can raise the tier.
     */
    private fun tierFor(lossRatio: Double?, concealmentRatio: Double?): AudioResilienceTier =
        when {
            (lossRatio ?: 0.0) >= EMERGENCY_LOSS ||
                (concealmentRatio ?: 0.0) >= EMERGENCY_CONCEALMENT ->
                AudioResilienceTier.EMERGENCY

            (lossRatio ?: 0.0) >= DEGRADED_LOSS ||
                (concealmentRatio ?: 0.0) >= DEGRADED_CONCEALMENT ->
                AudioResilienceTier.DEGRADED

            else -> AudioResilienceTier.NORMAL
        }

    companion object {
        // Sample rate assumed for concealed-sample counts.
        private const val SAMPLE_RATE_HZ = 48_000.0

        const val DEGRADED_LOSS = 0.04
        const val EMERGENCY_LOSS = 0.10
        const val DEGRADED_CONCEALMENT = 0.06
        const val EMERGENCY_CONCEALMENT = 0.15
    }
}
