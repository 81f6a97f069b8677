/*
 * Exercises PTTX text messages both ways between ada in MainActivity and ola as a Peer on the same
 * server. Messages ada sends are looked for in peer.messages, which holds every JSON the peer's
 * SignalingClient receives. Messages from ola go out through olaSends as a PTTX_SEND request and
 * are checked in AppState and on screen. The presets test compares AppState with the server's
 * stored revision, and the offline test closes ada's socket on the server so that her sends are
 * queued.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.meldador.intercom.R
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.defaultPttxPresets
import pl.meldador.intercom.model.pttxPresetsToJson
import pl.meldador.intercom.runtime.IntercomRuntime

/** PTTX: sending presets and custom text, receiving the overlay and unread count, presets on the server, the offline queue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PttxTest : ScreenTestBase() {
    /**
     * Exact match on type and text; returns null until such a message arrives, so await can poll
     * it.
     */
    private fun received(text: String) = peer.messages.firstOrNull { it.optString("type") == "PTTX_MESSAGE" && it.optString("text") == text }

    /**
     * Returns the server's reply, whose deliveredCount counts the recipients. The clientMessageId
     * is the text with spaces turned to dashes, e.g. "Drugi raz" gives ola-Drugi-raz, so each
     * distinct text gets its own id.
     */
    private fun olaSends(text: String, priority: String): JSONObject = runBlocking {
        peer.client.request(
            "PTTX_SEND",
            JSONObject().put("clientMessageId", "ola-$text".replace(" ", "-")).put("channelIds", JSONArray().put("2"))
                .put("kind", "custom").put("text", text).put("priority", priority),
        )
    }

    @Test
    fun presetAndCustomTextFromTheSheetReachThePeerListeningOnTheChannel() {
        onAir()
        peer.join("2")
        // Index 1 of the Kamery nodes is the talk toggle, as the await on selectedTalkChannels
        // below confirms.
        compose.onAllNodesWithText("Kamery")[1].performClick()
        await { state.selectedTalkChannels == setOf("2") }

        click("PTXT")
        click(text(R.string.pttx_groups))
        // Clicks the clickable node that sits beside the text containing "1. OK", which is the
        // first preset's send control.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("1. OK", substring = true))).performClick()
        await { received("OK") != null }
        val preset = received("OK")!!
        // A single comparison checks the target channel, ada as sender, the preset's slot and its
        // colour.
        assertEquals(listOf("2", "ada", "slot1", "green"), listOf(preset.getJSONArray("channelIds").getString(0), preset.getString("senderName"), preset.getString("slotId"), preset.getString("color")))
        // A deliveredCount of 1 means one listener on channel 2 was reached, ola.
        await { state.pttxDelivery?.deliveredCount == 1 }

        click(text(R.string.send))
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Kamera 2 gotowa")
        // The text is sent through the IME action, with no button press, and the peer must get it
        // with kind custom.
        compose.onAllNodes(hasSetTextAction())[0].performImeAction()
        await { received("Kamera 2 gotowa")?.optString("kind") == "custom" }
    }

    @Test
    fun aMessageShowsTheOverlayAndUnreadCountUntilReadAndDismissedAndAnUnlistenedChannelGetsNothing() {
        onAir()
        peer.join("2")
        compose.onAllNodesWithText("Kamery")[0].performClick()
        // Also waits until the peer's presence shows ada listening, so the server counts her as a
        // recipient of the send below.
        await { state.listeningChannels == setOf("2") && peer.seesListening("ada", "2") }

        // The HIGH message reaches ada alone, and its overlay shows the text in upper case.
        assertEquals(1, olaSends("Potrzebuję kabla", "HIGH").getInt("deliveredCount"))
        shows("POTRZEBUJĘ KABLA")
        // The unread count appears as the text 1 on the node that carries the presence content
        // description.
        await { compose.onAllNodes(hasContentDescription(text(R.string.presence_content_description)) and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ola", state.pttxLastByUser["ola"]?.senderName)
        click(text(R.string.pttx_high_dismiss_hint))
        await { state.pttxOverlay == null }

        // The same listen toggle, now turning listening off.
        compose.onAllNodesWithText("Kamery")[0].performClick()
        await { state.listeningChannels.isEmpty() && !peer.seesListening("ada", "2") }
        // With nobody listening the LOW message reaches no one, and ola's history keeps only the
        // earlier message.
        assertEquals(0, olaSends("Drugi raz", "LOW").getInt("deliveredCount"))
        assertEquals(1, state.pttxHistoryByUser["ola"]?.size)

        clickDescribed(text(R.string.presence_content_description))
        // Opening the presence sheet clears every unread entry.
        await { state.pttxUnread.isEmpty() }
    }

    @Test
    fun savedPresetsGoToTheServerAndAStaleRevisionTakesTheServers() {
        onAir()
        val ada = server.account("ada")!!
        // The default presets with only the first preset's text changed.
        val mine = defaultPttxPresets().let { listOf(it[0].copy(text = "JASNE")) + it.drop(1) }
        IntercomRuntime.command(IntercomCommand.SavePttxPresets(mine))
        // The first save takes the server from no revision to revision 1.
        await { server.pttxOf(ada).revision == 1L }
        assertEquals("JASNE", server.pttxOf(ada).presets.getJSONObject(0).getString("text"))

        // Saved elsewhere meanwhile: the server is at revision 2.
        val theirs = defaultPttxPresets().let { listOf(it[0].copy(text = "INNY")) + it.drop(1) }
        // A save based on revision 1 moves the server to 2, while ada's copy still holds 1, so her
        // next save is stale.
        server.savePttx(ada, JSONArray(pttxPresetsToJson(theirs)), 1)
        IntercomRuntime.command(IntercomCommand.SavePttxPresets(mine.let { listOf(it[0].copy(text = "MOJE")) + it.drop(1) }))
        // On that conflict the app takes the server's presets: MOJE never lands and the first
        // preset reads INNY.
        await { state.pttxPresets[0].text == "INNY" }
        // The stale save leaves the server's revision at 2.
        assertEquals(2L, server.pttxOf(ada).revision)
    }

    @Test
    fun sendsWhileOfflineAreQueuedAndGoOutOldestFirstOnReconnect() {
        onAir()
        peer.join("2")
        // Selects channel 2 for talk by command, without going through the UI.
        IntercomRuntime.command(IntercomCommand.ToggleTalkSelection("2"))
        await { state.selectedTalkChannels == setOf("2") }

        // Closes ada's sockets from the server side with the WebSocket code 1001, so the app sees
        // a disconnect and shows itself offline.
        server.clients.values.filter { it.account.username == "ada" }.forEach { it.socket.close(1001, "going away") }
        await { state.offlineIndicationActive }
        // Both sends are issued while offline, so they wait in the queue.
        IntercomRuntime.command(IntercomCommand.SendPttxCustom("Zaraz wracam", false))
        IntercomRuntime.command(IntercomCommand.SendPttxCustom("Już jestem", false))

        // Waiting for the second text is enough, because the list below must hold exactly both
        // texts, oldest first.
        await { received("Już jestem") != null }
        val texts = peer.messages.filter { it.optString("type") == "PTTX_MESSAGE" }.map { it.getString("text") }
        assertEquals(listOf("Zaraz wracam", "Już jestem"), texts)
    }
}
