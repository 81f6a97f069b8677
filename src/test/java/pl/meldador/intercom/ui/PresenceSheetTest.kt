/*
 * Drives the presence sheet through MainActivity: every test puts ada on air, has the peer ola
 * join channel 2, makes ada listen to it, opens the sheet, and then checks what clicks and slider
 * actions change in AppState and SessionStore. Sliders are found by their SetProgress semantics
 * action, so an index picks a slider by its position on screen, and that position changes with the
 * view shown.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.R
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.model.volumesLocked

/** The presence sheet: who is where and who speaks, both views, the volume mixer and its lock. */
@RunWith(RobolectricTestRunner::class)
class PresenceSheetTest : ScreenTestBase() {
    /**
     * A getter, so every use queries the current semantics tree; after a switch between the
     * channels and users views it finds the sliders now on screen.
     */
    private val sliders get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    /** On air with ola in channel 2, ada listening to it, and the presence sheet open. */
    private fun openWithOlaOnChannel2() {
        onAir()
        peer.join("2")
        // Index 0 of the nodes labelled Kamery is ada's listen toggle for channel 2, as the await
        // below confirms; PttxTest uses index 1 as the talk toggle.
        compose.onAllNodesWithText("Kamery")[0].performClick()
        // Waits for ada to be listening and for the presence to list ola in channel 2, so the
        // sheet opens with both of them already in it.
        await { state.listeningChannels == setOf("2") && state.presenceByChannel["2"].orEmpty().any { it.username == "ola" } }
        clickDescribed(text(R.string.presence_content_description))
        shows(text(R.string.reset_all_volumes))
    }

    @Test
    fun showsWhoIsInEachChannelAndWhoSpeaksInBothViewsAndRemembersTheView() {
        openWithOlaOnChannel2()
        shows("ada, ola")
        peer.talk("2")
        shows(text(R.string.speaking_users, "ola"))

        click(text(R.string.users))
        shows(text(R.string.recent_signals))
        // Zero nodes: the users view shows no speaking line for ola, even though she is still
        // talking.
        assertEquals(0, compose.onAllNodes(hasText(text(R.string.speaking_users, "ola"))).fetchSemanticsNodes().size)
        // The users view choice is persisted at once, and the recreate below must restore it from
        // there.
        assertTrue(SessionStore(app).loadPresenceUsersView())

        compose.activityRule.scenario.recreate()
        shows(text(R.string.recent_signals))
    }

    @Test
    fun channelAndUserSlidersSetTheVolumesAndResetRestoresThem() {
        openWithOlaOnChannel2()
        // In the channels view the first slider is channel 2, and progress 0.5 is stored as the
        // Double 0.5 under that channel.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        await { state.channelVolumes == mapOf("2" to 0.5) }

        click(text(R.string.users))
        shows(text(R.string.recent_signals))
        // Users sort by name: ada, then ola.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.25f) }
        await { state.userVolumes == mapOf("ola" to 1.25) }

        click(text(R.string.reset_all_volumes))
        // One reset empties both the channel and the user volume maps.
        await { state.channelVolumes.isEmpty() && state.userVolumes.isEmpty() }
    }

    @Test
    fun lockedVolumesLeaveTheSliderDisabledAndTheVolumeUnchanged() {
        // The server's userConfig for this session locks ada's volumes.
        val locked = server.issueToken(server.account("ada")!!.copy(volumesLocked = true))
        // Replaces the session the base rule stored with one carrying the locked token, before
        // onAir brings the session up.
        SessionStore(app).saveSession(StoredSession(edge, locked, "ada"))
        openWithOlaOnChannel2()
        assertTrue(state.userConfig.volumesLocked)
        shows(text(R.string.volumes_admin))

        sliders[0].assertIsNotEnabled()
        // runCatching keeps an error from the action on a disabled node from ending the test; only
        // the stored volumes are checked.
        runCatching { sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) } }
        // Lets any state change the action might have caused land before the assertion.
        compose.waitForIdle()
        assertTrue(state.channelVolumes.isEmpty())
    }
}
