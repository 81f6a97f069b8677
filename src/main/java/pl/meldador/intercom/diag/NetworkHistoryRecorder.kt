/*
 * Builds a bounded, time-windowed timeline of network points from connection, ping and quality
 * events. Each record call first prunes old points and updates the latest ping, jitter and loss.
 * It then appends a point carrying all of them, so every point is a full snapshot of state.
 * Quality readings are buffered as pending worst values and emitted at most once per bucket,
 * unless they newly make the link degraded. restore and endSession leave connected null, so the
 * next event's point gets sessionStart set.
 */
package pl.meldador.intercom.diag

class NetworkHistoryRecorder(
    private val retentionMs: Long = NETWORK_HISTORY_WINDOW_MS,
    private val maxPoints: Int = NETWORK_HISTORY_MAX_POINTS
) {
    private val points = ArrayDeque<NetworkHistoryPoint>()
    /**
     * Null means no session state is known yet. The first event after that marks its point as
     * sessionStart.
     */
    private var connected: Boolean? = null
    private var lastPingMs: Long? = null
    private var lastJitterMs: Double? = null
    private var lastLossRatio: Double? = null
    /**
     * Pending values hold the worst jitter and loss seen since the last emitted quality point.
     */
    private var pendingJitterMs: Double? = null
    private var pendingLossRatio: Double? = null
    private var lastQualityPointAtMs: Long? = null

    @Synchronized
    fun clear() {
        points.clear()
        connected = null
        lastPingMs = null
        lastJitterMs = null
        lastLossRatio = null
        pendingJitterMs = null
        pendingLossRatio = null
        lastQualityPointAtMs = null
    }

    @Synchronized
    fun recordConnection(value: Boolean, atMs: Long) {
        prune(atMs)
        // An unchanged state adds no point, except when the history is empty.
        if (connected == value && points.isNotEmpty()) return
        val sessionStart = connected == null
        connected = value
        // Losing the connection drops all quality values, so later points carry no figures from
        // the old link.
        if (!value) {
            lastPingMs = null
            lastJitterMs = null
            lastLossRatio = null
            pendingJitterMs = null
            pendingLossRatio = null
            lastQualityPointAtMs = null
        }
        append(atMs, false, sessionStart)
    }

    @Synchronized
    fun recordPing(valueMs: Long, atMs: Long) {
        prune(atMs)
        val sessionStart = connected == null
        // A ping implies the link is up, even without a prior recordConnection.
        connected = true
        lastPingMs = valueMs.coerceAtLeast(0L)
        val lastPointAt = lastQualityPointAtMs
        // Quality is cleared when it is stale. For example, a last quality point at 1000 and a
        // ping at 12001 give 11001 > 10000, so jitter and loss are cleared before this point.
        if (
            lastPointAt != null &&
            atMs - lastPointAt > QUALITY_STALE_MS
        ) {
            lastJitterMs = null
            lastLossRatio = null
            pendingJitterMs = null
            pendingLossRatio = null
            lastQualityPointAtMs = null
        }
        append(atMs, true, sessionStart)
    }

    @Synchronized
    fun recordQuality(
        jitterMs: Double?,
        lossRatio: Double?,
        atMs: Long
    ) {
        prune(atMs)
        // Quality is ignored while disconnected and before any connection state is known.
        if (connected != true) return
        jitterMs
            ?.takeIf { it.isFinite() }
            ?.let {
                pendingJitterMs =
                    maxOf(pendingJitterMs ?: 0.0, it.coerceAtLeast(0.0))
            }
        lossRatio
            ?.takeIf { it.isFinite() }
            ?.let {
                pendingLossRatio =
                    maxOf(pendingLossRatio ?: 0.0, it.coerceIn(0.0, 1.0))
            }
        // Null or non-finite inputs with nothing already pending add no point.
        if (pendingJitterMs == null && pendingLossRatio == null) {
            return
        }
        val lastPointAt = lastQualityPointAtMs
        val currentDegraded = NetworkHistoryPoint(
            atMs = atMs,
            connected = true,
            jitterMs = lastJitterMs,
            lossRatio = lastLossRatio
        ).degraded
        val pendingDegraded = NetworkHistoryPoint(
            atMs = atMs,
            connected = true,
            jitterMs = pendingJitterMs,
            lossRatio = pendingLossRatio
        ).degraded
        // Within 3 s of the last quality point, pending values wait unless they would turn a fine
        // link degraded. For example, with a fine point at 10000 and pending loss 0.05 at 11000,
        // the point is emitted at once. Pending loss 0.01 is held until an update at 13000 or
        // later.
        if (
            lastPointAt != null &&
            atMs - lastPointAt < QUALITY_BUCKET_MS &&
            (currentDegraded || !pendingDegraded)
        ) {
            return
        }

        lastJitterMs = pendingJitterMs
        lastLossRatio = pendingLossRatio
        pendingJitterMs = null
        pendingLossRatio = null
        lastQualityPointAtMs = atMs
        append(atMs, false, false)
    }

    @Synchronized
    fun snapshot(nowMs: Long): List<NetworkHistoryPoint> {
        prune(nowMs)
        return points.toList()
    }

    @Synchronized
    fun restore(
        rawPoints: List<NetworkHistoryPoint>,
        nowMs: Long
    ): List<NetworkHistoryPoint> {
        clear()
        // Points outside the window, or with negative or non-finite metrics, are dropped. The rest
        // are sorted by time and trimmed to the newest maxPoints.
        val minTimestamp = nowMs - retentionMs
        rawPoints
            .asSequence()
            .filter { point ->
                point.atMs in minTimestamp..nowMs &&
                    (point.pingMs == null || point.pingMs >= 0L) &&
                    point.jitterMs
                        ?.let { it.isFinite() && it >= 0.0 }
                        ?: true &&
                    point.lossRatio
                        ?.let { it.isFinite() && it in 0.0..1.0 }
                        ?: true
            }
            .sortedBy { it.atMs }
            .toList()
            .takeLast(maxPoints)
            .forEach { points.addLast(it) }
        // The restored history is closed as an ended session. connected stays null, so the next
        // event starts a new one.
        if (points.isNotEmpty()) {
            val last = points.removeLast()
            points.addLast(last.copy(sessionEnd = true))
        }
        connected = null
        return points.toList()
    }

    @Synchronized
    fun persistentSnapshot(nowMs: Long): List<NetworkHistoryPoint> {
        val snapshot = snapshot(nowMs).toMutableList()
        if (snapshot.isNotEmpty()) {
            // Only the returned copy is marked as ended; the live deque keeps its last point open.
            snapshot[snapshot.lastIndex] = snapshot.last().copy(sessionEnd = true)
        }
        return snapshot
    }

    @Synchronized
    fun endSession(nowMs: Long) {
        prune(nowMs)
        if (points.isNotEmpty()) {
            val last = points.removeLast()
            points.addLast(last.copy(sessionEnd = true))
        }
        connected = null
        lastPingMs = null
        lastJitterMs = null
        lastLossRatio = null
        pendingJitterMs = null
        pendingLossRatio = null
        lastQualityPointAtMs = null
    }

    /**
     * connected == true records the unknown null state as false.
     */
    private fun append(atMs: Long, pingSample: Boolean, sessionStart: Boolean) {
        points.addLast(
            NetworkHistoryPoint(
                atMs = atMs,
                connected = connected == true,
                pingMs = lastPingMs,
                pingSample = pingSample,
                jitterMs = lastJitterMs,
                lossRatio = lastLossRatio,
                sessionStart = sessionStart
            )
        )
        while (points.size > maxPoints) points.removeFirst()
    }

    /**
     * Keeps one point older than the window, moved to the window's start, so the state in effect
     * at that time still shows. For example, with retention 60000 and now at 100000, points at
     * 30000, 35000 and 50000 become 40000 and 50000. The moved point loses pingSample because no
     * ping was taken at that time.
     */
    private fun prune(nowMs: Long) {
        val minTimestamp = nowMs - retentionMs
        while (points.size > 1 && points[1].atMs < minTimestamp) points.removeFirst()
        if (
            points.isNotEmpty() &&
            points.first().atMs < minTimestamp
        ) {
            val first = points.removeFirst()
            points.addFirst(
                first.copy(
                    atMs = minTimestamp,
                    pingSample = false
                )
            )
        }
        while (points.size > maxPoints) points.removeFirst()
    }

    private companion object {
        const val QUALITY_BUCKET_MS = 3_000L
        const val QUALITY_STALE_MS = 10_000L
    }
}
