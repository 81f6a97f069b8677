/*
 * Keeps a small map of in-progress speech transcript phrases, keyed by phrase id and built from
 * incoming JSON messages. reduceLiveTranscripts returns a new map, or the same instance when a
 * message is ignored. expireLiveTranscripts drops entries older than the TTL. Callers feed each
 * result back in along with the current time.
 */
package pl.meldador.intercom.model

import org.json.JSONObject

/** Bieżący fragment transkrypcji na żywo. */
data class LiveTranscript(
    val phraseId: String,
    val sourceUserId: String,
    val displayName: String,
    val channelIds: List<String>,
    val text: String,
    val revision: Long,
    val updatedAtMs: Long,
)

const val LIVE_TRANSCRIPT_TTL_MS = 8_000L

private const val MAX_LIVE_TRANSCRIPTS = 4

fun reduceLiveTranscripts(
    current: Map<String, LiveTranscript>,
    message: JSONObject,
    nowMs: Long
): Map<String, LiveTranscript> {
    if (message.optString("type") != "TRANSCRIPT_PHRASE") return current
    val phraseId = message.optString("phraseId").trim()
    if (phraseId.isEmpty()) return current
    val previous = current[phraseId]
    val revision = message.optLong("revision", 0L)
    // A stale or duplicate revision is ignored; a phrase not yet in the map accepts any revision,
    // including the default 0.
    if (previous != null && revision <= previous.revision) return current
    val text = if (message.has("text") && !message.isNull("text")) message.optString("text").trim() else ""
    val finalNoSpeech = message.optBoolean("isFinal", false) &&
        (text.isEmpty() || message.optString("transcriptStatus") == "NO_SPEECH")
    // A final message with empty text or NO_SPEECH status removes the phrase, and leaves the map
    // unchanged if the phrase was never stored.
    if (finalNoSpeech) {
        if (previous == null) return current
        return current.toMutableMap().apply { remove(phraseId) }
    }
    if (text.isEmpty()) return current
    // Numeric ids sort numerically and come before non-numeric ones, so ["10","2","a","2"] becomes
    // ["2","10","a"]; a missing array keeps the previous ids.
    val channelIds = message.optJSONArray("channelIds")
        ?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }.distinct().sortedWith(compareBy({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
        } ?: previous?.channelIds.orEmpty()
    val sender = message.optJSONObject("sender")
    val sourceUserId = message.optString("sourceUserId").ifBlank { previous?.sourceUserId.orEmpty() }
    val displayName = sender?.optString("displayName")
        ?.trim()
        .orEmpty()
        .ifBlank { previous?.displayName.orEmpty() }
        .ifBlank { sourceUserId }
    // Copying into a new map leaves the caller's map untouched.
    val next = LinkedHashMap(current)
    LiveTranscript(
        phraseId = phraseId,
        sourceUserId = sourceUserId,
        displayName = displayName,
        channelIds = channelIds,
        text = text,
        revision = revision,
        updatedAtMs = nowMs
    ).also { transcript -> next[phraseId] = transcript }
    // Evicts the entries with the smallest updatedAtMs until at most four remain.
    while (next.size > MAX_LIVE_TRANSCRIPTS) {
        val oldest = next.values.minByOrNull { it.updatedAtMs } ?: break
        next.remove(oldest.phraseId)
    }
    return next
}

/**
 * Keeps only entries strictly younger than ttlMs: updated at 1000 and checked at 9000, the age of
 * 8000 is not below 8000, so the entry is dropped.
 */
fun expireLiveTranscripts(
    current: Map<String, LiveTranscript>,
    nowMs: Long,
    ttlMs: Long = LIVE_TRANSCRIPT_TTL_MS
): Map<String, LiveTranscript> = current.filterValues { nowMs - it.updatedAtMs < ttlMs }
