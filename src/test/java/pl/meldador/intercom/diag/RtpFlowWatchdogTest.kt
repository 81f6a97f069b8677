/*
 * Checks RtpFlowWatchdog, which follows receive-side packet deltas per stats object and raises an
 * event when a flow expected to carry data stays at zero. The helper returns the event's
 * consecutiveZeroSamples, or null when nothing fires. The tests fix how long the grace period
 * lasts, how many zero samples make a run, and how long the cooldown is. They also check that an
 * unhealthy ICE state or a paused receiver restarts the grace period, and that retainObjects
 * forgets objects it does not keep.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtpFlowWatchdogTest {
    /**
     * Every sample reports DTLS as connected and sets expectedToFlow to true. Only the time, the
     * delta, the object id, the ICE state and the paused flag vary.
     */
    private fun RtpFlowWatchdog.at(ms: Long, delta: Long?, obj: String = "a", ice: String = "connected", paused: Boolean = false) =
        evaluate(RtpFlowSample(RawRtpStats(RtpStatsRole.RECV, "1", obj, "p", "t", null, false, paused, "connected"),
            ParsedRtpStats(dtlsState = "CONNECTED", iceState = ice), delta, ms), expectedToFlow = true)?.consecutiveZeroSamples

    @Test
    fun recoversAfterGraceAndZeroRunThenWaitsForCooldown() {
        val w = RtpFlowWatchdog()
        // With zero deltas throughout, the first event comes at 4 000 ms with a run of 2. The
        // samples at 5 000, 7 000 and 8 000 ms fall inside the cooldown and stay silent. The next
        // event fires at 16 000 ms with a run of 3.
        assertEquals(listOf(null, null, 2, null, null, null, 3), listOf(0L, 3_000L, 4_000L, 5_000L, 7_000L, 8_000L, 16_000L).map { w.at(it, 0) })
    }

    @Test
    fun positiveDeltaBreaksZeroRunWhileNegativeOrMissingDoNot() {
        val w = RtpFlowWatchdog()
        // A delta of -5 and a missing delta neither count as flow nor break the run, so the zero
        // at 3 600 ms still fires with 2.
        assertEquals(listOf(null, null, null, null, 2), listOf(0L to 0L, 3_000L to 0L, 3_200L to -5L, 3_400L to null, 3_600L to 0L).map { w.at(it.first, it.second) })
        // Object "b" keeps its own state. A delta of 10 at 3 200 ms ends the run, and the zeros at
        // 3 400 and 3 600 ms build a new run of 2 that fires.
        assertEquals(listOf(null, null, null, null, 2), listOf(0L to 0L, 3_000L to 0L, 3_200L to 10L, 3_400L to 0L, 3_600L to 0L).map { w.at(it.first, it.second, "b") })
    }

    @Test
    fun unhealthyOrPausedSampleRestartsGraceAndRetainDropsCooldown() {
        val w = RtpFlowWatchdog()
        // ICE "completed" counts as healthy, so the grace period starts at 0 ms.
        w.at(0, 0, ice = "completed"); w.at(3_000, 0)
        // ICE "checking" at 3 500 ms restarts the grace period, so the zeros at 4 000 and 7 000 ms
        // stay silent. The paused sample at 7 500 ms restarts it once more.
        assertEquals(listOf(null, null, null, null), listOf(w.at(3_500, 0, ice = "checking"), w.at(4_000, 0), w.at(7_000, 0), w.at(7_500, 0, paused = true)))
        w.at(8_000, 0); w.at(11_000, 0)
        assertEquals(2, w.at(12_000, 0))
        // Keeping only "b" drops all state for "a", including its cooldown. The grace period
        // therefore starts over at 13 000 ms, and the event at 17 000 ms fires only 5 000 ms after
        // the one at 12 000 ms.
        w.retainObjects(setOf("b"))
        w.at(13_000, 0); w.at(16_000, 0)
        assertEquals(2, w.at(17_000, 0))
    }
}
