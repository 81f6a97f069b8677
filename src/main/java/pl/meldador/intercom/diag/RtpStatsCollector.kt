/*
 * Runs a coroutine that polls an RTP stats source at a fixed interval. For each entry it parses
 * the raw stats, computes counter deltas against the previous reading of the same object, passes a
 * sample to the observer and can also write one detailed log line. Between ticks it keeps four
 * pieces of state: previous readings keyed by objectId, a one-shot schema flag for each role, and
 * the time idle began. stop() clears all of them, so after the next start() every object is
 * treated as a first reading again.
 */
package pl.meldador.intercom.diag

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pl.meldador.intercom.core.AjaLog

/**
 * Pasywne źródło próbek przepływu RTP.
 *
 * Co [intervalMs] (domyślnie 3000ms) pobiera surowe statystyki z [source], parsuje je,
 * liczy delty względem poprzedniego odczytu tego samego `objectId` i przekazuje próbkę
 * do [onSample] — zawsze, niezależnie od [verboseLogging]. Szczegółowe wiersze
 * `RTP_STATS_SEND/RECV` oraz jednorazowy opis schematu logowane są tylko przy
 * włączonym [verboseLogging].
 *
 * Błędy pobierania, parsowania i obserwatora są logowane i ignorowane, żeby jeden
 * uszkodzony wpis nie zatrzymał pollera. Gdy źródło nie zwraca nic, co
 * [IDLE_HEARTBEAT_MS] logowany jest wpis o bezczynności.
 */
class RtpStatsCollector(
    private val scope: CoroutineScope,
    private val source: RtpStatsSource,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val onSample: (RtpFlowSample) -> Unit = {},
    private val monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val verboseLogging: Boolean = true,
) {
    // Stores the parsed stats together with the monotonic time they were read, so the elapsed time
    // and the counter deltas always come from the same earlier reading.
    private data class Previous(val stats: ParsedRtpStats, val atMs: Long)

    // Null before start() and after stop(). A cancelled or finished job is replaced on the next
    // start().
    private var job: Job? = null

    // Stan trzymany między tickami.
    private val previousByObject = mutableMapOf<String, Previous>()
    // These flags are set only on the verbose path, and stop() clears them. The schema is
    // therefore logged again for each role after a restart.
    private var sendSchemaLogged = false
    private var recvSchemaLogged = false

    // Moment rozpoczęcia bezczynności; null, gdy źródło zwraca próbki.
    private var idleSince: Long? = null

    /**
     * Uruchamia cykliczne zbieranie. Ponowne wywołanie przy aktywnym zadaniu
     * nic nie robi.
     */
    fun start() {
        // Only an active job blocks a new launch. A job that was cancelled or has completed is
        // replaced.
        if (job?.isActive == true) return
        job = scope.launch {
            AjaLog.d(TAG_LIFECYCLE, "start; interval=${intervalMs}ms (pasywne zrodlo probek RTP)")
            while (isActive) {
                // The wait comes before the tick, so with the default 3000 ms the first tick
                // happens 3000 ms after start().
                delay(intervalMs)
                runCatching { tick() }
                    .onFailure { t -> AjaLog.w(TAG_LIFECYCLE, "blad zbierania statystyk (ignorowany)", t) }
            }
        }
    }

    /**
     * Zatrzymuje zbieranie i czyści stan trzymany między tickami.
     */
    fun stop() {
        // Clears every reading, so each object's first tick after the next start() has no dt and
        // null deltas.
        job?.cancel()
        job = null
        previousByObject.clear()
        sendSchemaLogged = false
        recvSchemaLogged = false
        idleSince = null
    }

    private fun tick() {
        val now = monotonicNowMs()
        // A source that throws is treated the same as one that returns no entries, so it also
        // counts toward idle.
        val entries = runCatching { source.collect() }.getOrDefault(emptyList())
        if (entries.isEmpty()) {
            // Readings are dropped during idle, so deltas never span an idle gap. They start again
            // from null.
            if (previousByObject.isNotEmpty()) previousByObject.clear()
            // Brak próbek: wpis o bezczynności co IDLE_HEARTBEAT_MS od jej początku.
            val since = idleSince
            // Example with a 3000 ms interval: the first empty tick at t=0 only records 0. The
            // tick at t=60000 meets the 60000 ms threshold, logs once and restarts the count, so
            // the next log comes at t=120000.
            if (since == null) {
                idleSince = now
            } else if (now - since >= IDLE_HEARTBEAT_MS) {
                idleSince = now
                AjaLog.d(TAG_LIFECYCLE, "brak aktywnego Producera/Consumera — nic do zmierzenia")
            }
            return
        }
        // Any non-empty result ends idle, and a later idle period starts a new count.
        idleSince = null

        // Ids are collected before logEntry runs. If an entry's parsing fails, its older reading
        // is not dropped by the retainAll below.
        val seenIds = HashSet<String>(entries.size)
        for (raw in entries) {
            seenIds += raw.objectId
            runCatching { logEntry(raw, now) }
                .onFailure { t ->
                    AjaLog.w(TAG_LIFECYCLE, "blad logowania ${raw.objectId} (ignorowany)", t)
                }
        }
        // Usuń poprzednie odczyty obiektów, których już nie ma.
        previousByObject.keys.retainAll(seenIds)
    }

    @Suppress("CyclomaticComplexMethod")
    private fun logEntry(entry: RawRtpStats, now: Long) {
        // Throws here are caught in tick(). In that case the stored reading stays unchanged.
        val parsed = RtpStatsParser.parse(entry.statsJson, entry.role)
        val prev = previousByObject[entry.objectId]
        // The previous reading is read before it is overwritten. The new one is stored before any
        // logging, so the next tick compares against it even if logging fails.
        previousByObject[entry.objectId] = Previous(parsed, now)

        // Null on an object's first reading.
        val dtMs: Long? = prev?.let { now - it.atMs }
        // Only the counter that matches the role is used. Example: a previous packetsSent of 100
        // and a current one of 250 give 150. A current value of 50 gives null.
        val dPackets: Long? = when (entry.role) {
            RtpStatsRole.SEND -> deltaOrNull(prev?.stats?.packetsSent, parsed.packetsSent)
            RtpStatsRole.RECV -> deltaOrNull(prev?.stats?.packetsReceived, parsed.packetsReceived)
        }

        // Obserwator — wywoływany zawsze, niezależnie od [verboseLogging].
        runCatching {
            // The sample carries the packet delta but not dtMs or the byte delta.
            onSample(RtpFlowSample(entry, parsed, dPackets, now))
        }.onFailure { t ->
            AjaLog.w(TAG_LIFECYCLE, "blad obserwatora przeplywu (ignorowany)", t)
        }

        // With verbose logging off, the schema flags are never set and no detail lines are built.
        if (!verboseLogging) return

        logSchemaOnce(entry, parsed)

        val prefix = buildString {
            append("ch=").append(entry.channelId)
            append(" id=").append(entry.objectId.take(12))
            entry.producerId?.let { append(" pid=").append(it.take(12)) }
            append(" closed=").append(entry.closed)
            append(" paused=").append(entry.paused)
            append(" ice=").append(parsed.iceState ?: "n/a")
            append(" dtls=").append(parsed.dtlsState ?: "n/a")
            // The transport field is written only when it holds a value other than "n/a".
            if (entry.transportState != "n/a") append(" transport=").append(entry.transportState)
            // Shows "pierwszy-odczyt" when there is no earlier reading to measure against.
            append(" dt=").append(dtMs?.toString()?.plus("ms") ?: "pierwszy-odczyt")
        }
        when (entry.role) {
            RtpStatsRole.SEND -> AjaLog.d(TAG_SEND, buildString {
                append(prefix)
                append(" dPackets=").append(format(dPackets))
                append(" dBytes=").append(format(deltaOrNull(prev?.stats?.bytesSent, parsed.bytesSent)))
                append(" packetsSent=").append(format(parsed.packetsSent))
                append(" bytesSent=").append(format(parsed.bytesSent))
                append(" audioLevel=").append(format(parsed.audioLevel))
                // For a sending object, the parsed packetsLost value is logged under the label
                // packetsLostRemote.
                append(" packetsLostRemote=").append(format(parsed.packetsLost))
                append(" rtt=").append(format(parsed.roundTripTime))
            })
            RtpStatsRole.RECV -> AjaLog.d(TAG_RECV, buildString {
                append(prefix)
                append(" dPackets=").append(format(dPackets))
                append(" dBytes=").append(format(deltaOrNull(prev?.stats?.bytesReceived, parsed.bytesReceived)))
                append(" dLost=").append(format(deltaOrNull(prev?.stats?.packetsLost, parsed.packetsLost)))
                append(" packetsReceived=").append(format(parsed.packetsReceived))
                append(" packetsLost=").append(format(parsed.packetsLost))
                append(" jitter=").append(format(parsed.jitter))
                append(" jitterBufMs=").append(format(parsed.jitterBufferDelayMs))
                append(" jitterTargetMs=").append(format(parsed.jitterBufferTargetDelayMs))
                append(" jitterMinMs=").append(format(parsed.jitterBufferMinimumDelayMs))
                append(" concealed=").append(format(parsed.concealedSamples))
                append(" inserted=").append(format(parsed.insertedSamplesForDeceleration))
                append(" removed=").append(format(parsed.removedSamplesForAcceleration))
                append(" audioLevel=").append(format(parsed.audioLevel))
            })
        }
    }

    // Logs once for each role until stop(). The flag is set before discoverSchema, so a throw
    // there is not retried.
    private fun logSchemaOnce(entry: RawRtpStats, parsed: ParsedRtpStats) {
        when (entry.role) {
            RtpStatsRole.SEND -> {
                if (sendSchemaLogged) return
                sendSchemaLogged = true
            }
            RtpStatsRole.RECV -> {
                if (recvSchemaLogged) return
                recvSchemaLogged = true
            }
        }
        val schema = RtpStatsParser.discoverSchema(entry.statsJson)
        // "BRAK" means the parser recognized none of the fields in this role's stats.
        val recognized = if (parsed.isEmpty) "BRAK" else "tak"
        AjaLog.d(TAG_SCHEMA, "role=${entry.role} rozpoznanePola=$recognized schema=$schema")
    }

    // Doubles are printed with four decimals and Locale.ROOT, so the decimal separator is always a
    // dot: 0.5 becomes "0.5000". Other values use toString(), and null becomes "n/a".
    private fun format(value: Any?): String = when (value) {
        null -> "n/a"
        is Double -> "%.4f".format(Locale.ROOT, value)
        else -> value.toString()
    }

    companion object {
        const val DEFAULT_INTERVAL_MS: Long = 3000L
        const val TAG_LIFECYCLE: String = "RTP_STATS"
        const val TAG_SCHEMA: String = "RTP_STATS_SCHEMA"
        const val TAG_SEND: String = "RTP_STATS_SEND"
        const val TAG_RECV: String = "RTP_STATS_RECV"

        // Odstęp między kolejnymi wpisami o bezczynności.
        const val IDLE_HEARTBEAT_MS: Long = 60_000L
    }
}
