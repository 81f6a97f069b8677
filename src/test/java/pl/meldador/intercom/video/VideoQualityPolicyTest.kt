
/*
 * Checks VideoQualityPolicy. It picks a starting encoding step from the source format and the
 * requested profile. When adaptive, it watches metrics samples and proposes a new step with a
 * reason, which commit makes current. observe returns null or a (step, reason) pair.
 */
package pl.meldador.intercom.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoQualityPolicyTest {
    private val fullHd = VideoSourceFormat(1920, 1080, 30.0, "cam")
    private val congested = VideoQualityMetrics(fps = 30.0, sourceFps = 30.0, bitrate = 2e6, loss = 0.05)
    /**
     * healthy has no loss and 2 Mbit/s available against 0.5 Mbit/s sent, four times the bitrate.
     * congested loses 5 % of packets.
     */
    private val healthy = VideoQualityMetrics(fps = 30.0, sourceFps = 30.0, bitrate = 5e5, available = 2e6, loss = 0.0, rtt = 0.05)

    @Test
    fun startStepAndEncodingFollowSourceAndMode() {
        val adaptive = VideoQualityPolicy(VideoSourceFormat(1280, 720, 25.0, "cam"), VideoProfile.FULL_HD, true, 0)
        // A 720p 25 fps source caps the FULL_HD request at HIGH: 1.5 Mbit/s, the source's 25 fps
        // and scale 1.0. encoding(8) gives LOW at 160 kbit/s, 20 fps, scale 2.0.
        assertEquals(listOf(VideoEncoding(VideoProfile.HIGH, 1_500_000, 25, 1.0), VideoEncoding(VideoProfile.LOW, 160_000, 20, 2.0)),
            listOf(adaptive.encoding(), adaptive.encoding(8)))
        val fixed = VideoQualityPolicy(fullHd, VideoProfile.HIGH, false, 0)
        // A 1080p source scales the HIGH profile down by 1.5, which is 1080 / 720.
        assertEquals(VideoEncoding(VideoProfile.HIGH, 1_500_000, 30, 1.5), fixed.encoding())
        // A non-adaptive policy never proposes a step: four congested samples all give null.
        assertEquals(List(4) { null }, List(4) { fixed.observe(congested, 10_000L + it) })
    }

    @Test
    fun stepsDownAfterThreeBadSamplesAndSixSecondsAndCpuSkipsSameProfile() {
        val p = VideoQualityPolicy(fullHd, VideoProfile.FULL_HD, true, 0)
        // Congested samples at 1, 2 and 3 s give nothing. At 6 s there have been three bad samples
        // and six seconds since the start at 0, so step 1 is proposed.
        assertEquals(listOf(null, null, null, 1 to "network-congestion"), listOf(1_000L, 2_000L, 3_000L, 6_000L).map { p.observe(congested, it) })
        p.commit(2, 10_000, "x")
        val cpu = congested.copy(loss = 0.0, limitation = "cpu")
        // The 18.5 s sample with zero source frame rate breaks the run of bad samples, so the cpu
        // samples at 17 and 18 s stop counting.
        p.observe(cpu, 17_000); p.observe(cpu, 18_000); p.observe(cpu.copy(sourceFps = 0.0), 18_500)
        // Only the third cpu sample after that break, at 21 s, proposes a step, and from step 2 it
        // proposes 4, skipping 3.
        assertEquals(listOf(null, null, 4 to "encoder-cpu"), listOf(19_000L, 20_000L, 21_000L).map { p.observe(cpu, it) })
    }

    @Test
    fun stepsUpOnlyWithHeadroomAfterSustainedHealthAndNotPastSource() {
        val p = VideoQualityPolicy(fullHd, VideoProfile.FULL_HD, true, 0)
        p.commit(5, 0, "x")
        // Health with only twice the bitrate available proposes nothing.
        assertEquals(null, p.observe(healthy.copy(available = 1e6), 500))
        // After the commit at 0, healthy samples at 1 and 31 s give nothing. The one at 45 s
        // proposes one step up, from 5 to 4.
        assertEquals(listOf(null, null, 4 to "stable-headroom"), listOf(1_000L, 31_000L, 45_000L).map { p.observe(healthy, it) })
        val atSource = VideoQualityPolicy(VideoSourceFormat(1280, 720, 30.0, "cam"), VideoProfile.FULL_HD, true, 0)
        // A 720p source leaves nothing above the start to step up to, so even late health gives
        // null and state reads "stable".
        assertEquals(null to "stable", atSource.observe(healthy, 100_000) to atSource.state)
    }
}
