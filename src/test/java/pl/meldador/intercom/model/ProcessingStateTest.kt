/*
 * Checks ProcessingState.parse, which reads the server's processing-state JSON, and the derived
 * values consentScope, requiresAcknowledgement and fingerprint that drive the consent prompt.
 */
package pl.meldador.intercom.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessingStateTest {
    @Test
    fun knownOnlyForVersionOneAndChannelsCleaned() {
        // Version 1 makes the state known. Blank channel ids are dropped and the order is kept as
        // 2, 1. The negative phraseBufferTtlMs leaves that field at its default.
        assertEquals(ProcessingState(known = true, recordingActive = true, recordingChannels = listOf("2", "1")), ProcessingState.parse(
            JSONObject("""{"version":1,"recordingActive":true,"recordingChannels":["2"," ","1"],"phraseBufferTtlMs":-5}""")))
        // Without a version, the state stays unknown even though the JSON says known.
        assertEquals(false, ProcessingState.parse(JSONObject("""{"known":true}""")).known)
        // An explicit "known": false wins over version 1.
        assertEquals(false, ProcessingState.parse(JSONObject("""{"version":1,"known":false}""")).known)
    }

    @Test
    fun unknownOrActiveStateNeedsAcknowledgementWithMatchingScope() {
        val unknown = ProcessingState(recordingActive = true)
        val active = ProcessingState(known = true, recordingActive = true, phraseCaptureActive = true)
        // An unknown state asks for scope 8 whatever its flags. A known state with recording and
        // phrase capture active asks for 5, and a known idle state asks for 0.
        assertEquals(listOf(8, 5, 0), listOf(unknown, active, ProcessingState(known = true)).map { it.consentScope })
        // Any non-zero scope requires acknowledgement.
        assertEquals(listOf(true, true, false), listOf(unknown, active, ProcessingState(known = true)).map { it.requiresAcknowledgement })
        // Reordering the same channels leaves the fingerprint unchanged, so a reordered list alone
        // does not trigger a new prompt.
        assertEquals(ProcessingState(recordingChannels = listOf("b", "a")).fingerprint, ProcessingState(recordingChannels = listOf("a", "b")).fingerprint)
    }
}
