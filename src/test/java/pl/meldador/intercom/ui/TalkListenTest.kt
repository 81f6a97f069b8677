/*
 * Tests talking and listening by driving the signed-in screen with Compose clicks, touch holds and
 * raw key events. Each test then waits on the shared state object, or on what the second client
 * reports from the server. Every test starts with onAir, and the talk tests also join the peer to
 * channel 2 so its view of who is talking can be checked. A tap toggles a selection or latches
 * talk. A press held for 600 ms of virtual clock acts only until the pointer or key is released.
 */
package pl.meldador.intercom.ui

import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Talk and listen through the signed-in screen, with "ola" as the other end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TalkListenTest : ScreenTestBase() {
    /** The listen grid comes first on the screen, then the talk grid; each shows the channel's name. */
    private fun listenChip(name: String) = compose.onAllNodesWithText(name)[0]
    /**
     * Index 1 depends on that order; an earlier node carrying the same text would make it pick the
     * wrong chip.
     */
    private fun talkChip(name: String) = compose.onAllNodesWithText(name)[1]

    @Test
    fun talkChipsLatchHoldAndSoloReachTheServer() {
        onAir()
        peer.join("2")
        // After both taps the wait below expects channel 2 alone in the talk selection.
        talkChip("Scena").performClick()
        talkChip("Kamery").performClick()
        await { state.selectedTalkChannels == setOf("2") }

        // A plain click on PTT latches talk: the peer sees ada talking on channel 2 until a second
        // click releases it.
        compose.onNode(hasText("PTT")).performClick()
        await { peer.seesTalking("ada", "2") }
        compose.onNode(hasText("PTT")).performClick()
        await { !peer.seesTalking("ada", "2") }

        // The pointer goes down with no up, and the virtual clock moves 600 ms, so the press
        // counts as a hold; talk lasts only until up().
        compose.onNode(hasText("PTT")).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(600)
        await { peer.seesTalking("ada", "2") }
        compose.onNode(hasText("PTT")).performTouchInput { up() }
        await { !peer.seesTalking("ada", "2") }

        // Holding a talk chip that is not selected talks on that channel alone: own audio goes out
        // on channel 1 only, not on the selected channel 2.
        talkChip("Reżyseria").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(600)
        await { state.ownAudioActiveChannels == setOf("1") }
        talkChip("Reżyseria").performTouchInput { up() }
        await { state.activeTalkChannels.isEmpty() }
        // The hold leaves the talk selection as it was before the press.
        assertEquals(setOf("2"), state.selectedTalkChannels)
    }

    @Test
    fun keyboardShortcutsToggleListenAndTalkStopsOnPause() {
        onAir()
        // Both the generic and the left shift meta flags are set, so the events read as Shift held
        // down.
        val shift = KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON
        // Shift+3 is sent as a full down/up press and toggles listening on channel 3.
        compose.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3, 0, shift))
        compose.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3, 0, shift))
        await { "3" in state.listeningChannels }

        // A held channel key solos its channel; let go with Alt down, it still ends the solo, and
        // the key answers a tap again.
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        await { state.activeTalkChannels == setOf("1") }
        compose.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0, KeyEvent.META_ALT_ON))
        await { state.activeTalkChannels.isEmpty() }
        // Two taps on key 1 put channel 1 into the talk selection and take it out again, so the
        // key is not stuck after the Alt release.
        for (selected in listOf(setOf("1"), emptySet())) {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
            await { state.selectedTalkChannels == selected }
        }

        talkChip("Kamery").performClick()
        await { state.selectedTalkChannels == setOf("2") }
        // Space goes down and is never released, so talk is still active when the lifecycle step
        // below runs.
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        await { state.activeTalkChannels == setOf("2") }
        // Moving the activity back to STARTED pauses it; the next wait proves that pausing ends
        // talk while the key is still held.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        await { state.activeTalkChannels.isEmpty() }
    }

    @Test
    fun listenedChannelConsumesTheOtherTalkerAndAnUnlistenedOneDoesNot() {
        onAir()
        peer.join("2")
        // A tap on the listen chip toggles listening on channel 2, where the peer has joined.
        listenChip("Kamery").performClick()
        await { state.listeningChannels == setOf("2") }
        // The returned producer handle is kept so the same talk can be stopped later.
        val producer = peer.talk("2")
        // The talker is reported on channel 2, and there is exactly one consumer entry, whose
        // value is true.
        await { state.remoteTalkersByChannel["2"] == setOf("ola") && service().rtc.consumerStates().values.toList() == listOf(true) }
        peer.stopTalking(producer)
        // Stopping the producer removes both the talker entry and the consumer.
        await { state.remoteTalkersByChannel.isEmpty() && service().rtc.consumerStates().isEmpty() }

        listenChip("Kamery").performClick()
        // The wait also covers the peer seeing the unlisten, so the next talk starts after the
        // server knows.
        await { state.listeningChannels.isEmpty() && !peer.seesListening("ada", "2") }
        peer.talk("2")
        await { state.remoteTalkersByChannel["2"] == setOf("ola") }
        // The talker is still reported, but no consumer is created and channel 2 gets no
        // audio-activity entry.
        assertTrue(service().rtc.consumerStates().isEmpty())
        assertFalse(state.audioActiveByChannel.containsKey("2"))
    }
}
