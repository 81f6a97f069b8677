/*
 * Checks how NetworkQualitySampler turns a stream of RtpFlowSample values into
 * NetworkQualitySample readings. Send-side stats give round-trip time, jitter and a packet-loss
 * ratio. Receive-side stats give a jitter-buffer target delay and a concealment flag. Every call
 * goes through update with the local-network flag set, and the sampler keeps earlier counters
 * between calls, so the order of calls in each test is what the assertions depend on.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkQualitySamplerTest {
    /**
     * Wraps one sample: a RawRtpStats for the given role and object id, the parsed stats, an
     * optional packet delta and a timestamp of 0, marked as a local network.
     */
    private fun NetworkQualitySampler.at(role: RtpStatsRole, stats: ParsedRtpStats, delta: Long? = null, obj: String = "o") =
        update(RtpFlowSample(RawRtpStats(role, "1", obj, null, null, null, false, false, "connected"), stats, delta, 0), true)

    @Test
    fun sendSideConvertsSecondsAndComputesLossFromDeltas() {
        val s = NetworkQualitySampler()
        // Seconds become milliseconds: 0.5 s of RTT reads 500.0 and 0.25 s of jitter reads 250.0.
        // The loss ratio stays null because no earlier lost count exists to take a difference
        // from.
        val first = s.at(RtpStatsRole.SEND, ParsedRtpStats(packetsLost = 100, roundTripTime = 0.5, jitter = 0.25))
        assertEquals(listOf(500.0, 250.0, null), listOf(first.rttMs, first.jitterMs, first.packetLossRatio))
        // Each pair is a cumulative lost count and a packet delta. From 100 to 105 lost with a
        // delta of 95, the sampler is expected to report 0.05, which is 5 of 100. A zero delta or
        // a lost count that falls (105 to 90) must leave that ratio unchanged.
        val losses = listOf(105L to 95L, 105L to 0L, 90L to 10L).map { (lost, delta) -> s.at(RtpStatsRole.SEND, ParsedRtpStats(packetsLost = lost), delta) }
        assertEquals(listOf(0.05, 0.05, 0.05), losses.map { it.packetLossRatio })
        // Later samples carry no roundTripTime, so the 500 ms from the first sample is kept.
        assertEquals(500.0, losses.last().rttMs)
    }

    @Test
    fun recvSideTracksTargetDelayAndConcealmentPerObject() {
        val s = NetworkQualitySampler()
        // The object id defaults to "r" so that a later call can feed a different stats object.
        fun recv(target: Double, emitted: Long, concealed: Long, obj: String = "r") = s.at(RtpStatsRole.RECV,
            ParsedRtpStats(jitterBufferTargetDelay = target, jitterBufferEmittedCount = emitted, concealedSamples = concealed), obj = obj)
        // The first sample has no earlier counters, so it gives null. The second grows the target
        // delay by 2.0 s over 40 emitted frames, which is 50 ms, with concealment flat. The third
        // leaves the counters but raises concealed samples from 10 to 20, so the flag turns true.
        // The first sample of object "other" leaves the last reading as it was.
        assertEquals(listOf(null, 50.0 to false, 50.0 to true, 50.0 to true), listOf(recv(1.0, 100, 10), recv(3.0, 140, 10), recv(3.0, 140, 20),
            recv(0.0, 0, 0, obj = "other")).map { it.jitterBufferTargetDelayMs?.let { ms -> ms to it.concealmentGrowing } })
        // After reset, the next sample is treated as a first sample again: only the local flag and
        // the time are set, and every other reading is at its default.
        s.reset()
        assertEquals(NetworkQualitySample(isLocalNetwork = true, observedAtMs = 0), recv(9.0, 900, 90))
    }
}
