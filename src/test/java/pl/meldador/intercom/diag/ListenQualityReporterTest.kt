/*
 * Checks that ListenQualityReporter turns per-talker receive RTP counters into a resilience tier
 * and reports only when the tier changes. It skips send-side flows, blank talkers, stale gaps and
 * counter resets.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.diag.ListenQualityReporter.Report
import pl.meldador.intercom.rtc.AudioResilienceTier.DEGRADED
import pl.meldador.intercom.rtc.AudioResilienceTier.EMERGENCY
import pl.meldador.intercom.rtc.AudioResilienceTier.NORMAL

@RunWith(RobolectricTestRunner::class)
class ListenQualityReporterTest {
    /**
     * The helper builds one sample with cumulative lost and concealed counters, delta packets
     * received and a timestamp; the talker string is used as both ids.
     */
    private fun ListenQualityReporter.at(ms: Long, lost: Long, concealed: Long?, delta: Long = 100, talker: String = "t",
        role: RtpStatsRole = RtpStatsRole.RECV) = observe(RtpFlowSample(RawRtpStats(role, "1", talker, null, talker, null, false, false, ""),
        ParsedRtpStats(packetsLost = lost, concealedSamples = concealed), delta, ms))

    @Test
    fun reportsOnlyTierTransitionsPerTalker() {
        val r = ListenQualityReporter()
        assertEquals(null, r.at(0, 100, 0))
        // Five more lost against 95 received gives 5 / (5 + 95) = 0.05 loss, which reports
        // DEGRADED.
        assertEquals(Report("t", DEGRADED, 0.05, 0.0), r.at(2_000, 105, 0, delta = 95))
        // Rising concealment escalates to EMERGENCY, flat counters return to NORMAL, and an
        // unchanged tier reports null.
        assertEquals(listOf(null, EMERGENCY, NORMAL, null), listOf(r.at(4_000, 105, 9_600), r.at(6_000, 105, 24_000),
            r.at(8_000, 105, 24_000), r.at(9_000, 105, 24_000)).map { it?.tier })
        // Forgetting the talker drops its tier, so the next sample reports NORMAL again as a
        // change.
        r.forgetTalker("t")
        assertEquals(NORMAL, r.at(10_000, 105, 24_000)?.tier)
    }

    @Test
    fun skipsSendSideBlankTalkerStaleGapsAndCounterResets() {
        val r = ListenQualityReporter()
        // Send-side and blank talkers are never tracked, and " u " is tracked as "u".
        r.at(0, 0, 0, role = RtpStatsRole.SEND); r.at(0, 0, 0, talker = " "); r.at(0, 0, 0, talker = " u ")
        // A 15 s gap and a lost counter falling from 60 to 10 give no report, only a new baseline.
        assertEquals(List(5) { null }, listOf(r.at(1_000, 50, 0, role = RtpStatsRole.SEND), r.at(1_000, 50, 0, talker = " "),
            r.at(16_000, 50, 0, talker = " u "), r.at(16_000, 60, 0, talker = " u "), r.at(17_000, 10, null, talker = " u ")))
        // The first sample after a clean baseline reports NORMAL, with concealment null because
        // that counter is missing.
        assertEquals(Report("u", NORMAL, 0.0, null), r.at(18_000, 10, null, talker = " u "))
    }
}
