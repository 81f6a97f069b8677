/*
 * Turns successive WebRTC stats reports, given as JSON, into VideoQualityMetrics. Each sample call
 * picks the outbound video RTP row and joins it with its remote-inbound, transport, candidate-pair
 * and media-source rows. Rates come from diffing against the previous outbound row and timestamp
 * kept in fields, so calls must come in time order. History is dropped when the outbound row is
 * missing, its id or ssrc changes, or the gap leaves the 1 to 10,000 ms window, and the next
 * result then holds only absolute values. Loss uses its own remote baseline, which advances only
 * when the remote report changes.
 */
package pl.meldador.intercom.video

import org.json.JSONObject
import pl.meldador.intercom.diag.RtpStatsParser

class VideoStatsSampler {
    /**
     * Last outbound row; it counts as a baseline only if its id and ssrc match the current row.
     */
    private var previous: JSONObject? = null
    private var previousAt = 0L
    /**
     * Remote row and the outbound packetsSent value captured with it; loss divides newly lost
     * packets by packets sent since this point.
     */
    private var remotePrevious: JSONObject? = null
    private var remotePackets: Double? = null

    /**
     * previousAt is left as it is, because a null previous already makes the next interval null.
     */
    fun reset() {
        previous = null
        remotePrevious = null
        remotePackets = null
    }

    internal fun sample(json: String, now: Long): VideoQualityMetrics {
        val rows = RtpStatsParser.extractObjects(json)
        // With no outbound video row, all metrics are empty and every baseline is cleared. The
        // kind falls back to mediaType.
        val outbound = rows.firstOrNull {
            it.optString("type") == "outbound-rtp" &&
                it.optString("kind", it.optString("mediaType")) == "video"
        } ?: return VideoQualityMetrics().also { reset() }
        // The remote report is matched by outbound remoteId, by its own localId, or by equal ssrc,
        // and the first row that fits any of these wins.
        val remote = rows.firstOrNull { row ->
            row.optString("type") == "remote-inbound-rtp" && (
                (outbound.has("remoteId") && row.optString("id") == outbound.optString("remoteId")) ||
                    (row.has("localId") && row.optString("localId") == outbound.optString("id")) ||
                    (
                        row.has("ssrc") &&
                            row.optLong("ssrc") == outbound.optLong("ssrc", -1L)
                    )
                )
        }
        val transport = rows.firstOrNull { it.optString("id") == outbound.optString("transportId") }
        // Takes the first pair in row order that is either the transport's selected pair or any
        // nominated pair that succeeded.
        val pair = rows.firstOrNull {
            it.optString("type") == "candidate-pair" && (
                it.optString("id") == transport?.optString("selectedCandidatePairId") ||
                    (it.optBoolean("nominated") && it.optString("state") == "succeeded")
                )
        }
        val source = rows.firstOrNull {
            it.optString("type") == "media-source" &&
                it.optString("id") == outbound.optString("mediaSourceId")
        }
        val before = previous?.takeIf {
            it.optString("id") == outbound.optString("id") &&
                it.optLong("ssrc") == outbound.optLong("ssrc")
        }
        // Rates are only computed against a matching previous sample taken within the last 10 seconds.
        val interval = (now - previousAt).takeIf { before != null && it in 1L..10_000L }
        // If both the baseline and the current remote row are null, their ids compare equal.
        val remoteContinuous = interval != null && remotePrevious?.optString("id") == remote?.optString("id")
        // Each branch clears the remote baseline, so loss is never computed across a break in the
        // outbound or remote history.
        if (interval == null) {
            remotePrevious = null
            remotePackets = null
        } else if (!remoteContinuous) {
            remotePrevious = null
            remotePackets = null
        }
        // optDouble gives NaN for missing or non-numeric keys, and the isFinite filter turns that
        // into null.
        fun number(row: JSONObject?, key: String): Double? {
            return row?.optDouble(key)?.takeIf { it.isFinite() }
        }
        // A negative delta, as after a counter reset, gives null rather than a negative rate.
        fun diff(key: String): Double? {
            val delta = number(outbound, key)?.minus(number(before, key) ?: return null) ?: return null
            return delta.takeIf { interval != null && it >= 0.0 }
        }
        fun remoteDiff(key: String): Double? {
            val delta = number(remote, key)?.minus(number(remotePrevious, key) ?: return null) ?: return null
            return delta.takeIf { interval != null && it >= 0.0 }
        }
        val deltaBytes = diff("bytesSent")
        // The remote report counts as new when reportsReceived, or else timestamp, differs from
        // the baseline, or when it has neither.
        val remoteChanged = (number(remote, "reportsReceived") ?: number(remote, "timestamp")).let {
            it == null || it != (number(remotePrevious, "reportsReceived") ?: number(remotePrevious, "timestamp"))
        }
        val measuredRemotePackets = number(outbound, "packetsSent")
        // Packets sent since the remote baseline; null until a baseline exists.
        val remotePacketDelta = measuredRemotePackets?.let { sent -> remotePackets?.let { sent - it } }
        val deltaFrames = diff("framesEncoded")
        val deltaPackets = diff("packetsSent")
        // Rates are per second over a millisecond interval. For example, 125,000 bytes over 1,000
        // ms gives 125000 × 8000 / 1000 = 1,000,000 bit/s. encodeMs turns totalEncodeTime from
        // seconds to milliseconds per frame.
        val metrics = VideoQualityMetrics(
            bitrate = deltaBytes?.let { it * 8_000 / interval!! },
            fps = deltaFrames?.let { deltaFrames * 1_000 / interval!! }
                ?: number(outbound, "framesPerSecond"),
            sourceFps = number(source, "framesPerSecond"),
            available = number(pair, "availableOutgoingBitrate"),
            loss = if (remoteChanged && remotePacketDelta != null && remotePacketDelta > 0.0) {
                // Example: 5 packets lost while 500 were sent gives 0.01. The value is capped at
                // 1.0.
                remoteDiff("packetsLost")?.let { (it / remotePacketDelta).coerceAtMost(1.0) }
            } else {
                null
            },
            rtt = number(remote, "roundTripTime") ?: number(pair, "currentRoundTripTime"),
            encodeMs = deltaFrames?.takeIf { it > 0.0 }
                ?.let { diff("totalEncodeTime")?.times(1_000)?.div(it) },
            delay = deltaPackets?.takeIf { it > 0.0 }
                ?.let { diff("totalPacketSendDelay")?.div(it) },
            target = number(outbound, "targetBitrate"),
            limitation = outbound.optString("qualityLimitationReason").takeIf { it.isNotBlank() },
            width = number(outbound, "frameWidth")?.toInt(),
            height = number(outbound, "frameHeight")?.toInt(),
            packetsSent = number(outbound, "packetsSent")?.toLong(),
            bytesSent = number(outbound, "bytesSent")?.toLong(),
            framesEncoded = number(outbound, "framesEncoded")?.toLong(),
            framesSent = number(outbound, "framesSent")?.toLong()
        )
        // The baseline moves only after the metrics are built, so the diffs above use the old
        // values.
        previous = outbound
        previousAt = now
        // The remote baseline stays in place until a distinct report arrives, so each loss figure
        // spans two separate reports.
        if (remoteChanged || remotePrevious == null) {
            remotePrevious = remote
            remotePackets = number(outbound, "packetsSent")
        }
        return metrics
    }
}
