/*
 * Turns a stats report written as JSON text into one ParsedRtpStats for a send or receive role,
 * and also lists which stat types and keys a report contains. Both public functions first flatten
 * the text into a list of objects with extractObjects. parse then folds that list through a chain
 * of copy calls, in which the first non-null value found for each field wins. Type names are
 * compared after lowercasing and with hyphens ignored. Numeric fields accept either JSON numbers
 * or numeric strings.
 */
package pl.meldador.intercom.diag

import org.json.JSONArray
import org.json.JSONObject

object RtpStatsParser {
    /**
     * These constants are compared against lowercased type values, so a type such as "outboundrtp"
     * also counts as equal to the hyphenated form.
     */
    private const val TYPE_OUTBOUND = "outbound-rtp"
    private const val TYPE_INBOUND = "inbound-rtp"
    private const val TYPE_MEDIA_SOURCE = "media-source"
    private const val TYPE_REMOTE_INBOUND = "remote-inbound-rtp"
    private const val TYPE_TRANSPORT = "transport"

    fun parse(json: String?, role: RtpStatsRole): ParsedRtpStats {
        val objects = extractObjects(json)
        // Empty, null or unparseable input returns a default-constructed result without looking at
        // the role.
        if (objects.isEmpty()) return ParsedRtpStats()

        // Each field is set at most once, because `?:` keeps the value from the first object that
        // had it. For example, with two outbound-rtp objects only the first one's packetsSent
        // counts, unless that object lacked the key.
        var out = ParsedRtpStats()
        for (obj in objects) {
            // A missing type becomes an empty string, which matches none of the branches below.
            val type = obj.optString("type").lowercase()

            if (type.matches(TYPE_TRANSPORT)) {
                // Stany transportu — zbierane niezależnie od roli.
                out = out.copy(
                    dtlsState = out.dtlsState ?: obj.stringOrNull("dtlsState"),
                    iceState = out.iceState ?: obj.stringOrNull("iceState")
                )
            }

            when {
                // Only one branch runs per object. The SEND role takes loss, jitter and round-trip
                // time from the remote-inbound report, while RECV takes loss and jitter from its
                // own inbound-rtp object.
                role == RtpStatsRole.SEND && type.matches(TYPE_OUTBOUND) -> {
                    out = out.copy(
                        packetsSent = out.packetsSent ?: obj.longOrNull("packetsSent"),
                        bytesSent = out.bytesSent ?: obj.longOrNull("bytesSent")
                    )
                }

                role == RtpStatsRole.SEND && type.matches(TYPE_MEDIA_SOURCE) -> {
                    out = out.copy(audioLevel = out.audioLevel ?: obj.doubleOrNull("audioLevel"))
                }

                role == RtpStatsRole.SEND && type.matches(TYPE_REMOTE_INBOUND) -> {
                    out = out.copy(
                        packetsLost = out.packetsLost ?: obj.longOrNull("packetsLost"),
                        jitter = out.jitter ?: obj.doubleOrNull("jitter"),
                        roundTripTime = out.roundTripTime ?: obj.doubleOrNull("roundTripTime")
                    )
                }

                role == RtpStatsRole.RECV && type.matches(TYPE_INBOUND) -> {
                    out = out.copy(
                        packetsReceived = out.packetsReceived ?: obj.longOrNull("packetsReceived"),
                        bytesReceived = out.bytesReceived ?: obj.longOrNull("bytesReceived"),
                        packetsLost = out.packetsLost ?: obj.longOrNull("packetsLost"),
                        jitter = out.jitter ?: obj.doubleOrNull("jitter"),
                        jitterBufferDelay = out.jitterBufferDelay ?: obj.doubleOrNull("jitterBufferDelay"),
                        jitterBufferTargetDelay =
                            out.jitterBufferTargetDelay ?: obj.doubleOrNull("jitterBufferTargetDelay"),
                        jitterBufferMinimumDelay =
                            out.jitterBufferMinimumDelay ?: obj.doubleOrNull("jitterBufferMinimumDelay"),
                        jitterBufferEmittedCount =
                            out.jitterBufferEmittedCount ?: obj.longOrNull("jitterBufferEmittedCount"),
                        concealedSamples = out.concealedSamples ?: obj.longOrNull("concealedSamples"),
                        insertedSamplesForDeceleration =
                            out.insertedSamplesForDeceleration
                                ?: obj.longOrNull("insertedSamplesForDeceleration"),
                        removedSamplesForAcceleration =
                            out.removedSamplesForAcceleration
                                ?: obj.longOrNull("removedSamplesForAcceleration"),
                        audioLevel = out.audioLevel ?: obj.doubleOrNull("audioLevel")
                    )
                }
            }
        }
        return out
    }

    /** Diagnostyka schematu — jakie typy i klucze zawierają statystyki. */
    fun discoverSchema(json: String?): String {
        val objects = extractObjects(json)
        // Empty or unrecognised input returns this fixed message rather than an empty string.
        if (objects.isEmpty()) return "brak danych lub nierozpoznany format"
        return objects.joinToString(separator = "; ") { obj ->
            val type = obj.optString("type").ifBlank { "?" }
            // Keys are sorted, so the same report always prints the same way, e.g.
            // "transport[dtlsState,iceState]". The type key itself is left out.
            val keys = obj.keys()
                .asSequence()
                .filter { it != "type" }
                .sorted()
                .joinToString(",")
            "$type[$keys]"
        }
    }

    // Obsługiwane postaci: tablica obiektów, pojedynczy obiekt
    // lub obiekt indeksowany ID.
    internal fun extractObjects(json: String?): List<JSONObject> {
        val text = json?.trim().orEmpty()
        if (text.isEmpty()) return emptyList()
        // Any exception thrown while parsing the JSON is caught here and turned into an empty
        // list.
        return runCatching {
            when (text.firstOrNull()) {
                '[' -> {
                    // Array elements that are not objects become null in optJSONObject and are
                    // dropped.
                    val array = JSONArray(text)
                    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                }
                '{' -> {
                    val obj = JSONObject(text)
                    // If any top-level value is itself an object, the text is read as an id map,
                    // and only those nested objects are returned. For example, {"A":{..},"B":{..}}
                    // yields two objects, while a flat object yields itself.
                    val inner = obj.keys().asSequence()
                        .mapNotNull { obj.optJSONObject(it) }
                        .toList()
                    // Pojedynczy obiekt vs mapa id → obiekt.
                    if (inner.isEmpty()) listOf(obj) else inner
                }
                else -> emptyList()
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Returns true on exact equality, or when both strings are equal once hyphens are removed.
     */
    private fun String.matches(expected: String): Boolean =
        this == expected || this.replace("-", "") == expected.replace("-", "")

    /**
     * Absent keys, JSON null and blank strings all give null, so the field can still be filled by
     * a later object.
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    private fun JSONObject.longOrNull(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        // A number is truncated toward zero, so 12.7 becomes 12. A string such as "12" is parsed,
        // while a non-numeric string or a boolean gives null.
        return when (val v = opt(key)) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }
    }

    private fun JSONObject.doubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        // Follows the same rules as longOrNull but keeps the fraction, so "0.25" becomes 0.25.
        return when (val v = opt(key)) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }
    }
}
