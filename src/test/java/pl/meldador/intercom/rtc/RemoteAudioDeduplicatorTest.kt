
/*
 * RemoteAudioDeduplicator records each consumer as a producer ID with its channels and talker,
 * tracks which channels each talker is active on, and enables one producer per talker. Producers
 * it has no consumer for, like x, stay enabled, and passing false to enabledProducers disables
 * every producer.
 */
package pl.meldador.intercom.rtc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteAudioDeduplicatorTest {
    @Test
    fun enablesOneProducerPerTalkerFollowingActiveChannels() {
        val d = RemoteAudioDeduplicator()
        val known = setOf("p1", "p2", "x")
        // putConsumer takes one channel or a set of them; both producers belong to talker t, so at
        // most one plays.
        d.putConsumer("p1", "1", "t")
        d.putConsumer("p2", setOf("2"), "t")
        // With no active channels yet, neither of t's producers is enabled.
        assertEquals(mapOf("p1" to false, "p2" to false, "x" to true), d.enabledProducers(known, true))
        d.setTalkerActive("2", "t", true)
        assertEquals(mapOf("p1" to false, "p2" to true, "x" to true), d.enabledProducers(known, true))
        d.setTalkerActive("1", "t", true)
        // With both channels active, p2 stays selected; when 2 goes idle the choice moves to p1
        // and stays there after 1 goes idle too.
        assertEquals("p2", d.selectedProducer("t"))
        d.setTalkerActive("2", "t", false)
        assertEquals("p1", d.selectedProducer("t"))
        d.setTalkerActive("1", "t", false)
        assertEquals("p1", d.selectedProducer("t"))
        assertEquals(known.associateWith { false }, d.enabledProducers(known, false))
    }

    @Test
    fun ignoresBlankInputAndReselectsWhenProducerChangesTalker() {
        val d = RemoteAudioDeduplicator()
        // A blank channel or a blank talker is ignored, so p1 has no candidate.
        d.putConsumer("p1", setOf(" "), "t")
        d.putConsumer("p1", "1", " ")
        assertEquals(null, d.candidate("p1"))
        d.putConsumer("p1", "1", " t ")
        d.putConsumer("p2", "1", "t")
        // Moving p1 to talker u leaves p2 selected for t and p1 for u; removing p2 then leaves t
        // with no selection.
        d.putConsumer("p1", "1", "u")
        assertEquals("p2" to "p1", d.selectedProducer("t") to d.selectedProducer("u"))
        d.removeConsumer("p2")
        assertEquals(null, d.selectedProducer("t"))
    }

    @Test
    fun channelRemovalTrimsCandidatesAndActiveTalkersSurviveConsumerClear() {
        val d = RemoteAudioDeduplicator()
        d.putConsumer("p1", setOf("1", "2"), "t")
        d.putConsumer("p2", "3", "t")
        // The padded t matches p1's talker and the empty name is dropped, so channel 2 becomes
        // active for p1.
        d.replaceActiveTalkers("2", setOf(" t ", ""))
        assertEquals(setOf("2"), d.activeChannels("p1"))
        // Removing a channel trims it from candidates and active sets; removing p1's last channel
        // drops its candidate and leaves p2 selected for t.
        d.removeChannel("2")
        assertEquals(setOf("1") to emptySet<String>(), d.candidate("p1")!!.channelIds to d.activeChannels("p1"))
        d.removeChannel("1")
        assertEquals(null to "p2", d.candidate("p1") to d.selectedProducer("t"))
        d.replaceActiveTalkers("3", setOf("t"))
        // clearConsumers forgets consumers but keeps active talkers, so a new consumer on channel
        // 3 is enabled at once, until channel 3's talkers are emptied.
        d.clearConsumers()
        d.putConsumer("p3", "3", "t")
        assertEquals(mapOf("p3" to true), d.enabledProducers(setOf("p3"), true))
        d.replaceActiveTalkers("3", emptySet())
        assertEquals(mapOf("p3" to false), d.enabledProducers(setOf("p3"), true))
    }
}
