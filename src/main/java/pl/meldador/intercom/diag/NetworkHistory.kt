package pl.meldador.intercom.diag

const val NETWORK_HISTORY_DEFAULT_VIEW_MS = 10 * 60 * 1000L
const val NETWORK_HISTORY_WINDOW_MS = 60 * 60 * 1000L
const val NETWORK_HISTORY_MAX_POINTS = 2_500

/**
 * Clip [points] to the [windowMs]-millisecond window ending at [nowMs].
 * Points newer than [nowMs] are excluded. A connectivity state spanning the
 * window start is carried in as a synthetic point at the window start, unless
 * the newest earlier point ends a session or the first point in the window
 * starts one.
 */
fun selectNetworkHistoryWindow(
    points: List<NetworkHistoryPoint>,
    nowMs: Long,
    windowMs: Long,
): List<NetworkHistoryPoint> {
    val windowStart = nowMs - windowMs
    // Points later than nowMs are dropped before anything else, so the later clamps never see
    // them.
    val all = points.filter { it.atMs <= nowMs }.sortedBy { it.atMs }
    val inWindow = all.filter { it.atMs >= windowStart }.toMutableList()
    val newestBefore = all.lastOrNull { it.atMs < windowStart }
    val firstInWindow = inWindow.firstOrNull()
    if (newestBefore != null && !newestBefore.sessionEnd) {
        // A session starting at the first in-window point means the earlier state does not carry
        // across the gap.
        if (firstInWindow != null && firstInWindow.sessionStart) return inWindow
        // The carried state moves to the window start. pingSample is cleared so its ping is not
        // counted a second time in p95.
        inWindow.add(0, newestBefore.copy(atMs = windowStart, pingSample = false))
    }
    return inWindow
}

/**
 * Summarize a window's points: availability percent, connectivity drops
 * (disconnect count + longest outage), ping p95 over all ping samples in the
 * window, and known span.
 *
 * Spans crossing a session boundary (the previous point ends a session or the
 * next one starts one) are excluded from availability, drops and longest
 * outage. Ping p95 still uses every ping sample.
 */
fun summarizeNetworkHistory(
    points: List<NetworkHistoryPoint>,
    nowMs: Long,
    windowMs: Long = NETWORK_HISTORY_WINDOW_MS,
): NetworkHistorySummary {
    val visible = selectNetworkHistoryWindow(points, nowMs, windowMs)
    if (visible.isEmpty()) {
        // An empty window has no availability, no p95 and no known span.
        return NetworkHistorySummary(null, 0, 0L, null, 0L)
    }
    var connectedMs = 0L
    var knownMs = 0L
    var outageMs = 0L
    var longestOutageMs = 0L
    var disconnectCount = 0
    var prev = visible.first()
    var prevAtMs = prev.atMs
    for (point in visible.drop(1)) {
        // Input is sorted and no later than nowMs, so deltaMs is never negative.
        val endMs = point.atMs.coerceIn(prevAtMs, nowMs)
        val deltaMs = endMs - prevAtMs
        val sessionBoundary = point.sessionStart || prev.sessionEnd
        if (!sessionBoundary) {
            knownMs += deltaMs
            if (prev.connected) {
                connectedMs += deltaMs
            } else {
                outageMs += deltaMs
                // outageMs accumulates across consecutive disconnected points, so longestOutageMs
                // tracks the whole run.
                longestOutageMs = maxOf(longestOutageMs, outageMs)
            }
        }
        if (!sessionBoundary && prev.connected && !point.connected) {
            disconnectCount++
            outageMs = 0L
        } else if (sessionBoundary || (!prev.connected && point.connected)) {
            outageMs = 0L
        }
        prev = point
        prevAtMs = endMs
    }
    // The open tail up to nowMs counts unless the last point ends a session, and an ongoing outage
    // is extended by it.
    if (!prev.sessionEnd) {
        val tailMs = (nowMs - prevAtMs).coerceAtLeast(0L)
        knownMs += tailMs
        if (prev.connected) {
            connectedMs += tailMs
        } else {
            longestOutageMs = maxOf(longestOutageMs, outageMs + tailMs)
        }
    }
    val pings = visible.filter { it.pingSample }.mapNotNull { it.pingMs }.sorted()
    val p95 = if (pings.isEmpty()) {
        null
    } else {
        // Nearest-rank p95. For example, 20 samples gives ceil(19) - 1 = index 18, and 1 sample
        // gives index 0.
        val index = (kotlin.math.ceil(pings.size * 0.95).toInt() - 1).coerceAtLeast(0)
        pings[index]
    }
    return NetworkHistorySummary(
        availabilityPct = if (knownMs > 0) connectedMs * 100.0 / knownMs else null,
        disconnectCount = disconnectCount,
        longestOfflineMs = longestOutageMs,
        p95PingMs = p95,
        coverageMs = knownMs,
    )
}
