/*
 * Checks reduceLiveTranscripts, which applies TRANSCRIPT_PHRASE messages to a map keyed by
 * phraseId, and expireLiveTranscripts, which drops phrases after LIVE_TRANSCRIPT_TTL_MS. The tests
 * fix the revision order, which fields a newer revision may change, when a final phrase is
 * removed, the cap of four phrases, and the moment of expiry.
 */
package pl.meldador.intercom.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTranscriptTest {
    /**
     * Builds the smallest valid phrase message. A null text is written as JSON null, not as a
     * missing key.
     */
    private fun phrase(id: String, rev: Long, text: String?) = JSONObject().put("type", "TRANSCRIPT_PHRASE")
        .put("phraseId", id).put("revision", rev).put("text", text ?: JSONObject.NULL)

    @Test
    fun newerRevisionsUpdateKeepingEarlierSenderAndChannels() {
        // The channel ids " 2" and "2" collapse into one id, and the blank id is dropped. Numeric
        // ids sort by value ahead of non-numeric ones, giving 2, 10, x. The display name is
        // trimmed.
        val first = reduceLiveTranscripts(emptyMap(), phrase("p", 1, " hi ").put("sourceUserId", "u1")
            .put("channelIds", JSONArray(listOf("10", " 2", "2", "x", ""))).put("sender", JSONObject().put("displayName", " Ann ")), 100)
        assertEquals(LiveTranscript("p", "u1", "Ann", listOf("2", "10", "x"), "hi", 1, 100), first["p"])
        // A repeated revision, blank text at a newer revision, and a message of another type all
        // return the very same map instance. Callers can therefore spot "no change" by identity.
        listOf(phrase("p", 1, "again"), phrase("p", 2, " "), phrase("p", 2, "x").put("type", "OTHER"))
            .forEach { assertSame(first, reduceLiveTranscripts(first, it, 200)) }
        // A newer revision replaces the text, the revision and the time, but keeps the sender and
        // the channels from the first message.
        assertEquals(first["p"]!!.copy(text = "hello", revision = 2, updatedAtMs = 300), reduceLiveTranscripts(first, phrase("p", 2, "hello"), 300)["p"])
        // Without a sender object, the display name falls back to sourceUserId.
        assertEquals("u9", reduceLiveTranscripts(emptyMap(), phrase("q", 1, "yo").put("sourceUserId", "u9"), 0)["q"]!!.displayName)
    }

    @Test
    fun finalWithoutSpeechRemovesPhrase() {
        val current = reduceLiveTranscripts(emptyMap(), phrase("p", 1, "hi"), 0)
        // A final message without text removes the phrase.
        assertEquals(emptyMap<String, LiveTranscript>(), reduceLiveTranscripts(current, phrase("p", 2, null).put("isFinal", true), 1))
        // A NO_SPEECH status removes a final phrase even when it has text.
        assertEquals(emptyMap<String, LiveTranscript>(),
            reduceLiveTranscripts(current, phrase("p", 2, "hm").put("isFinal", true).put("transcriptStatus", "NO_SPEECH"), 1))
        assertEquals("done", reduceLiveTranscripts(current, phrase("p", 2, "done").put("isFinal", true), 1)["p"]!!.text)
    }

    @Test
    fun keepsFourMostRecentAndExpiresAfterTtl() {
        // Revision and time are equal here. Updating "a" at 50 makes it the most recent, so adding
        // "e" as the fifth phrase pushes out "b", the oldest at 20.
        val map = listOf("a" to 10L, "b" to 20L, "c" to 30L, "d" to 40L, "a" to 50L, "e" to 60L).fold(emptyMap<String, LiveTranscript>()) { m, (id, at) ->
            reduceLiveTranscripts(m, phrase(id, at, id), at)
        }
        assertEquals(setOf("a", "c", "d", "e"), map.keys)
        // One millisecond before 50 + TTL, the phrases updated at 30 and 40 are gone and the one
        // updated at 50 remains. At exactly 50 + TTL it goes too, so a phrase expires once its age
        // reaches the TTL.
        assertEquals(setOf("a", "e"), expireLiveTranscripts(map, 50 + LIVE_TRANSCRIPT_TTL_MS - 1).keys)
        assertEquals(setOf("e"), expireLiveTranscripts(map, 50 + LIVE_TRANSCRIPT_TTL_MS).keys)
    }
}
