/*
 * Checks the pure functions that summarise network history (availability, drops, longest outage,
 * p95 ping, observed span) and that cut a time window from points. Session boundaries decide which
 * time counts.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkHistoryTest {
    private fun p(at: Long, up: Boolean, ping: Long? = null, start: Boolean = false, end: Boolean = false) =
        NetworkHistoryPoint(at, up, ping, pingSample = ping != null, sessionStart = start, sessionEnd = end)

    @Test
    fun summarizesAvailabilityDropsWholeOutageRunsAndOpenTail() {
        // Up 0–10 000 and 30 000–40 000 against 45 000 observed gives 20 000 · 100 / 45 000. Two
        // down points in a row are one drop, so there are two drops. The longest outage is 20 000,
        // and at 90 000 the open tail grows to 50 000.
        val points = listOf(p(0, true, start = true), p(10_000, false), p(20_000, false), p(30_000, true), p(40_000, false))
        assertEquals(NetworkHistorySummary(20_000 * 100.0 / 45_000, 2, 20_000L, null, 45_000L), summarizeNetworkHistory(points, 45_000))
        assertEquals(50_000L, summarizeNetworkHistory(points, 90_000).longestOfflineMs)
        // Empty history gives null availability and zero counts.
        assertEquals(NetworkHistorySummary(null, 0, 0L, null, 0L), summarizeNetworkHistory(emptyList(), 1_000))
    }

    @Test
    fun sessionGapsAndClosedSessionTailAreNotCounted() {
        // The time between a session end and the next start is not observed: 10 000 up plus 10 000
        // down gives 50 % over 20 000. A session that starts offline counts no drop.
        val gap = listOf(p(0, true, start = true), p(10_000, true, end = true), p(50_000, false, start = true))
        assertEquals(NetworkHistorySummary(50.0, 0, 10_000L, null, 20_000L), summarizeNetworkHistory(gap, 60_000))
        // The down point that closes a session adds no tail, so 10 000 up gives 100 % with one
        // drop and 0 ms offline.
        val closed = listOf(p(0, true, start = true), p(10_000, false, end = true))
        assertEquals(NetworkHistorySummary(100.0, 1, 0L, null, 10_000L), summarizeNetworkHistory(closed, 60_000))
    }

    @Test
    fun p95UsesNearestRankOverPingSamplesOnly() {
        // The 999 point is not a ping sample and is ignored. The nearest rank is ceil(0.95 · 20) =
        // 19, giving 190.
        val pings = (1L..20L).map { p(it, true, ping = it * 10) } + NetworkHistoryPoint(30, true, pingMs = 999)
        assertEquals(listOf(190L, 70L), listOf(summarizeNetworkHistory(pings, 100).p95PingMs, summarizeNetworkHistory(listOf(p(5, true, 70)), 100).p95PingMs))
    }

    @Test
    fun windowCarriesEarlierStateUnlessSessionBoundary() {
        val before = p(0, false, ping = 50)
        val inside = p(700, true)
        // Here the window is 500–1 000: the 2 000 point falls outside, and the earlier state at 0
        // is carried to 500 as a non-sample. Input order does not matter.
        assertEquals(listOf(before.copy(atMs = 500, pingSample = false), inside), selectNetworkHistoryWindow(listOf(p(2_000, false), inside, before), 1_000, 500))
        // A session end before the window stops that state being carried in, as does a session
        // start inside it.
        assertEquals(listOf(inside), selectNetworkHistoryWindow(listOf(before.copy(sessionEnd = true), inside), 1_000, 500))
        assertEquals(listOf(inside.copy(sessionStart = true)), selectNetworkHistoryWindow(listOf(before, inside.copy(sessionStart = true)), 1_000, 500))
    }
}
