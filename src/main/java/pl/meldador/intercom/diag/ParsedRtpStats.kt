package pl.meldador.intercom.diag

/**
 * Parsed values extracted from WebRTC statistics.
 *
 * Fields are null when the underlying stat is absent.
 *
 * @param packetsSent cumulative count of RTP packets sent on the outbound audio track
 * @param bytesSent cumulative bytes sent on the outbound audio track
 * @param packetsReceived cumulative count of RTP packets received on the inbound audio track
 * @param bytesReceived cumulative bytes received on the inbound audio track
 * @param packetsLost cumulative count of lost RTP packets
 * @param jitter receiver jitter in seconds
 * @param jitterBufferDelay cumulative sum of delays added by the jitter buffer, in seconds
 * @param jitterBufferTargetDelay cumulative sum of target delay, in seconds
 * @param jitterBufferMinimumDelay cumulative sum of minimum delay, in seconds
 * @param jitterBufferEmittedCount count of audio samples emitted by the jitter buffer
 * @param concealedSamples count of packet-concealment audio samples
 * @param insertedSamplesForDeceleration count of inserted samples from jitter-buffer deceleration
 * @param removedSamplesForAcceleration count of removed samples from jitter-buffer acceleration
 * @param audioLevel latest inbound RTP audio level
 * @param roundTripTime current round-trip time in seconds
 * @param dtlsState DTLS transport state
 * @param iceState ICE connection state
 */
data class ParsedRtpStats(
    val packetsSent: Long? = null,
    val bytesSent: Long? = null,
    val packetsReceived: Long? = null,
    val bytesReceived: Long? = null,
    val packetsLost: Long? = null,
    val jitter: Double? = null,
    val jitterBufferDelay: Double? = null,
    val jitterBufferTargetDelay: Double? = null,
    val jitterBufferMinimumDelay: Double? = null,
    val jitterBufferEmittedCount: Long? = null,
    val concealedSamples: Long? = null,
    val insertedSamplesForDeceleration: Long? = null,
    val removedSamplesForAcceleration: Long? = null,
    val audioLevel: Double? = null,
    val roundTripTime: Double? = null,
    val dtlsState: String? = null,
    val iceState: String? = null,
) {
    /** Cumulative jitter-buffer delay as average milliseconds per emitted audio sample. */
    val jitterBufferDelayMs: Double?
        get() = averageDelayMs(jitterBufferDelay)

    /** Cumulative jitter-buffer target delay as average milliseconds per emitted audio sample. */
    val jitterBufferTargetDelayMs: Double?
        get() = averageDelayMs(jitterBufferTargetDelay)

    /** Cumulative jitter-buffer minimum delay as average milliseconds per emitted audio sample. */
    val jitterBufferMinimumDelayMs: Double?
        get() = averageDelayMs(jitterBufferMinimumDelay)

    /**
     * Returns null when either input is absent, so callers cannot tell which stat was missing.
     */
    private fun averageDelayMs(cumulativeSeconds: Double?): Double? {
        val cumulative = cumulativeSeconds ?: return null
        // All three derived delays divide by this same emitted count. A missing count therefore
        // makes each of them null, even when its cumulative delay was parsed.
        val emitted = jitterBufferEmittedCount ?: return null
        // Dividing a Double by a zero count would give NaN or Infinity instead of failing, so a
        // zero count returns null instead. A negative count returns null as well.
        if (emitted <= 0L) return null
        // Divides before scaling to milliseconds. For example, 48.0 cumulative seconds over 960
        // emitted samples gives 0.05 s per sample, which is 50 ms.
        return cumulative / emitted * 1000.0
    }

    /**
     * True when none of the packet/byte counters, jitter values, audio level or round-trip time
     * were parsed; the sample counters and transport states are not considered.
     */
    val isEmpty: Boolean
        get() =
            packetsSent == null &&
                bytesSent == null &&
                packetsReceived == null &&
                bytesReceived == null &&
                packetsLost == null &&
                jitter == null &&
                jitterBufferDelay == null &&
                jitterBufferTargetDelay == null &&
                jitterBufferMinimumDelay == null &&
                audioLevel == null &&
                roundTripTime == null
}
