/*
 * Checks which video source VideoViewPolicy shows. A main participant beats a pinned source, which
 * beats a manual selection, which beats the automatic talker on the auto-video channels. close
 * hides whatever is shown at that moment. activity records talk per channel and user with a time,
 * and autoTalker waits before switching to a new talker.
 */
package pl.meldador.intercom.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoViewPolicyTest {
    /**
     * The participant id is "p" plus the user, which is why setMain takes "pa" for a. channels
     * must not be empty, since channels[0] is read.
     */
    private fun src(user: String, vararg channels: String) = VideoSourceInfo("p$user", user, channels[0], user, "camera", channelIds = channels.toList())
    private val a = src("a", "1")
    private val b = src("b", "1", "3")
    private val c = src("c", "2")
    /**
     * a and b share auto channel 1, c is only on 2, and b comes first in the list.
     */
    private val all = listOf(b, a, c)

    @Test
    fun mainBeatsPinBeatsManualBeatsAutoAndCloseHidesTheShownOne() {
        val v = VideoViewPolicy().apply { setAutoVideoChannels(setOf("1")) }
        // With no activity the automatic choice is a, though b precedes it in the list.
        assertEquals(a to VideoViewMode.AUTO, v.choose(all, 0) to v.mode)
        v.select(c)
        assertEquals(c to VideoViewMode.MANUAL, v.choose(all, 0) to v.mode)
        v.pin(b)
        assertEquals(b to VideoViewMode.PINNED, v.choose(all, 0) to v.mode)
        v.setMain("pa")
        assertEquals(a, v.choose(all, 0))
        // Each close hides the source then shown, and the next by rank appears: pinned b, manual
        // c, automatic a, then b as the next automatic source.
        listOf(b, c, a, b).forEach { shown ->
            v.close(all, 0)
            assertEquals(shown, v.choose(all, 0))
        }
        // Setting the main participant again shows a despite the earlier close.
        v.setMain("pa")
        assertEquals(a, v.choose(all, 0))
    }

    @Test
    fun autoPicksNewestSettledTalkerOnAutoChannelsAndHoldsAfterSwitch() {
        val v = VideoViewPolicy().apply { setAutoVideoChannels(setOf("1")) }
        v.activity("2", "c", true, 0)
        v.activity("3", "b", true, 0)
        // Talk on channels 2 and 3 is on no auto channel, so the choice stays a.
        assertEquals(a, v.autoTalker(all, 0))
        v.activity("1", "b", true, 1_000)
        assertEquals(a, v.autoTalker(all, 2_100))
        // b's talk on channel 1 from 1 000 switches the view only at 2 200, not at 2 100.
        assertEquals(b, v.autoTalker(all, 2_200))
        v.activity("1", "a", true, 4_400)
        v.activity("1", "a", true, 4_600)
        assertEquals(b, v.autoTalker(all, 5_600))
        // a's talk from 4 400 takes over at 5 700, but not at 5 600.
        assertEquals(a, v.autoTalker(all, 5_700))
        v.close(all, 6_000)
        // Closing a at 6 000 hides it, so b is shown, even when b is the only source. By 9 700, a
        // is back.
        assertEquals(b, v.autoTalker(all, 6_100))
        assertEquals(b, v.autoTalker(listOf(b), 6_200))
        assertEquals(a, v.autoTalker(all, 9_700))
        v.replaceActivity(mapOf("1" to listOf("b")), 20_000)
        assertEquals(a, v.autoTalker(all, 21_200))
    }
}
