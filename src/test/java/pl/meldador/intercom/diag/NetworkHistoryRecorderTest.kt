/*
 * Checks that NetworkHistoryRecorder records connection, ping and quality events as points and
 * keeps them within retention and point limits. It also checks that saved history restores as an
 * ended session.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkHistoryRecorderTest {
    @Test
    fun eventsStartSessionsSkipRepeatsAndDisconnectDropsPing() {
        val r = NetworkHistoryRecorder()
        // The repeated connect at 10 is skipped, and the ping at 30 is dropped because the link is
        // down. The negative ping at 40 is stored as 0 and marks the link up.
        r.recordConnection(true, 0); r.recordConnection(true, 10); r.recordPing(40, 20); r.recordConnection(false, 30); r.recordPing(-5, 40)
        assertEquals(listOf(NetworkHistoryPoint(0, true, sessionStart = true), NetworkHistoryPoint(20, true, 40, pingSample = true),
            NetworkHistoryPoint(30, false), NetworkHistoryPoint(40, true, 0, pingSample = true)), r.snapshot(50))
    }

    @Test
    fun qualityPointsKeepWorstValueInBucketAndGoStale() {
        val r = NetworkHistoryRecorder()
        // Quality recorded before any connection point leaves no value; the point at 0 has null
        // jitter.
        r.recordQuality(50.0, 0.5, 0)
        r.recordConnection(true, 0)
        // Jitter is clamped at 0 and loss at 1, and NaN loss is ignored. Close samples merge into
        // the latest one keeping the worst values, so 2 000 and 2 500 give (20, 0.05) and the 5
        // 600 point shows (0, 1.0).
        listOf(Triple(10.0, 0.0, 1_000L), Triple(20.0, Double.NaN, 2_000L), Triple(5.0, 0.05, 2_500L), Triple(0.0, 0.06, 3_000L), Triple(-3.0, 7.0, 5_600L))
            .forEach { (jitter, loss, at) -> r.recordQuality(jitter, loss, at) }
        // The ping point at 16 000 carries no quality, so old jitter and loss go stale.
        r.recordPing(30, 16_000)
        assertEquals(listOf(0L to null, 1_000L to (10.0 to 0.0), 2_500L to (20.0 to 0.05), 5_600L to (0.0 to 1.0), 16_000L to null),
            r.snapshot(16_000).map { it.atMs to it.jitterMs?.let { j -> j to it.lossRatio } })
    }

    @Test
    fun pruneMovesEdgePointAndRestoreKeepsValidNewestAsEndedSession() {
        val r = NetworkHistoryRecorder(retentionMs = 1_000, maxPoints = 3)
        r.recordConnection(true, 0); r.recordPing(20, 100); r.recordConnection(false, 200)
        // With 1 000 ms retention at 1 150 the cutoff is 150, so the earlier points collapse into
        // one edge point at 150 carrying the up state and ping 20.
        assertEquals(listOf(NetworkHistoryPoint(150, true, 20), NetworkHistoryPoint(200, false)), r.snapshot(1_150))
        // Only the persistent snapshot marks the newest point as a session end.
        assertEquals(true to false, r.persistentSnapshot(1_150).last().sessionEnd to r.snapshot(1_150).last().sessionEnd)
        // Invalid points (ping −1, NaN jitter, loss 1.5), the future 2 000 and points older than
        // 200 are dropped. Of what remains, maxPoints 3 keeps the newest three, and the last is
        // marked ended.
        val restored = r.restore(listOf(NetworkHistoryPoint(500, true, pingMs = -1), NetworkHistoryPoint(600, true, jitterMs = Double.NaN),
            NetworkHistoryPoint(700, true, lossRatio = 1.5)) + listOf(50L, 1_100L, 900L, 800L, 300L, 2_000L).map { NetworkHistoryPoint(it, true) }, 1_200)
        assertEquals(listOf(800L to false, 900L to false, 1_100L to true), restored.map { it.atMs to it.sessionEnd })
        // After the restored session ended, a new connection starts a new session.
        r.recordConnection(true, 1_200)
        assertEquals(true, r.snapshot(1_200).last().sessionStart)
    }
}
