/*
 * UI tests of the buzzer and the admin controls, built on ScreenTestBase's server, peer, await and
 * click helpers. One test acts as the admin "ada" in the presence sheet and checks the FORCE_PTT
 * and BUZZER messages the peer receives. The others sign the app in as "ola" and drive it through
 * AuthRepository calls made with ada's token, then check state, sound, haptics and the drawn
 * screen colour. Lookups by index rely on the sheet listing ada's row before ola's.
 */
package pl.meldador.intercom.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.BuzzerPlayer
import pl.meldador.intercom.data.PublicationStore
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.runtime.IntercomRuntime

/** Buzzer and admin: ada buzzes and locks ola from the presence sheet; the app as ola gets the buzz and the lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BuzzerAdminTest : ScreenTestBase() {
    /**
     * lazy, so the login runs only in the tests that need ada's token, and only after the server
     * is up.
     */
    private val ada by lazy { token("ada", "ada-pass") }

    /** The [index]th node (ada's row first, then ola's) that shows [label] and can be clicked. */
    private fun button(label: String, index: Int): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(label) and hasClickAction())[index].apply { runCatching { performScrollTo() } }

    /**
     * The row's button shares the label, so the dialog's confirm button is taken as the last
     * clickable match.
     */
    private fun confirm(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()

    /** [id]'s message shows; the clock moves on meanwhile, so snackbars queued before it time out. */
    private fun message(id: Int) = await {
        // Each poll moves the Compose clock on by 500 ms, so earlier snackbars time out and the
        // awaited one can appear.
        compose.mainClock.advanceTimeBy(500)
        compose.onAllNodes(hasText(text(id), substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Index 1 is the second BUZZ node, in ola's row.
     */
    private fun buzz(): SemanticsNodeInteraction = compose.onAllNodes(hasText("BUZZ"))[1].apply { runCatching { performScrollTo() } }

    /**
     * Waits until the peer has received a message of the given type that passes check. By default
     * any message of that type will do.
     */
    private fun peerGot(type: String, check: (JSONObject) -> Boolean = { true }) = await { peer.messages.any { it.optString("type") == type && check(it) } }

    private fun signInAsOla() {
        // Saved before onAir, so the app comes on air as "ola" instead of the default account.
        SessionStore(app).saveSession(StoredSession(edge, token("ola", "ola-pass"), "ola"))
        onAir()
    }

    @Test
    fun adminBuzzesLocksAndReleasesAUserFromThePresenceSheet() {
        onAir()
        peer.join("2")
        clickDescribed(text(R.string.presence_content_description))
        click(text(R.string.users))
        await { state.adminOnlineUsers.map { it.username } == listOf("ada", "ola") }

        buzz().performClick()
        peerGot("BUZZER") { it.getString("level") == "buzz" && it.getString("from") == "ada" }
        message(R.string.msg_buzz_sent)
        // Down and up are sent as separate inputs with about 1.6 s of real time between them. This
        // long hold is what the peer receives as an emergency.
        buzz().performTouchInput { down(center) }
        Thread.sleep(1_600)
        buzz().performTouchInput { up() }
        peerGot("BUZZER") { it.getString("level") == "emergency" }

        button(text(R.string.latch_enable_title), 1).performClick()
        // The confirmation dialog names the target user.
        shows(text(R.string.latch_enable_message, "ola"))
        confirm(text(R.string.latch_enable_title))
        peerGot("FORCE_PTT") { it.getBoolean("on") }
        message(R.string.msg_admin_latch_on)

        // Ola is now on air, so her release is enabled.
        await { state.adminOnlineUsers.any { it.username == "ola" && it.pttActive } }
        button(text(R.string.release), 1).performClick()
        shows(text(R.string.ptt_release_message, "ola"))
        confirm(text(R.string.release))
        peerGot("FORCE_PTT") { !it.getBoolean("on") }
        message(R.string.msg_admin_ptt_off)
    }

    /** The colour in the middle of the drawn screen. */
    private fun screenColor(): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The window is drawn on the UI thread into an ARGB_8888 bitmap, and the centre pixel is
        // read from it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBuzzAlertsTheUserUntilATouchOrItExpiresAndANonAdminCanNeitherBuzzNorLock() {
        signInAsOla()
        // BuzzerPlayer's private soundPool field is read by reflection to get Robolectric's
        // SoundPool shadow.
        val sounds = shadowOf(BuzzerPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(service().buzzer) as SoundPool)
        val plain = screenColor()
        // "b1" is the buzz id, sent from ada to ola through the server.
        runBlocking { AuthRepository().sendBuzzer(edge, ada, "ola", "buzz", "b1") }
        // The screen flashes; it takes the pulse with a haptic.
        await {
            compose.waitForIdle()
            // Waited on until the alert is active and buzzerPulse has returned to null. Compose is
            // idled on every round so the UI keeps up.
            state.buzzerAlertActive && state.buzzerPulse == null
        }
        // The first child of the content's first child is the view whose last haptic is checked.
        val composeView = (compose.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(composeView).lastHapticFeedbackPerformed())
        val flash = screenColor()
        assertNotEquals(plain, flash)
        // The sound is first reported as loaded, then the shadow is asked whether it was played.
        sounds.notifyResourceLoaded(R.raw.aja_buzz, true)
        assertTrue(sounds.wasResourcePlayed(R.raw.aja_buzz))

        compose.runOnUiThread {
            val now = SystemClock.uptimeMillis()
            // A single ACTION_DOWN at (5, 5) anywhere on the screen is the touch that ends the
            // alert.
            compose.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        }
        await { !state.buzzerAlertActive }
        assertEquals(null, service().activeBuzzerId)
        // With the alert ended, activeBuzzerId is cleared and the centre pixel is back to the
        // unflashed colour.
        assertEquals(plain, screenColor())

        runBlocking { AuthRepository().sendBuzzer(edge, ada, "ola", "emergency", "b2") }
        await {
            compose.waitForIdle()
            state.buzzerAlertActive && state.buzzerPulse == null
        }
        // An emergency flashes in a colour of its own.
        assertTrue(screenColor() !in setOf(plain, flash))
        // No touch this time: the emergency alert has to end by itself.
        await { !state.buzzerAlertActive }
        assertEquals(null, service().activeBuzzerId)

        IntercomRuntime.command(IntercomCommand.SendBuzzer("ada", "ada", "buzz"))
        // "ola" is not an admin, so the server refuses the buzz and the app shows its error
        // message.
        message(R.string.msg_buzzer_error)
        IntercomRuntime.command(IntercomCommand.ForceLatchOn("ada", "ada"))
        message(R.string.msg_latch_error)
    }

    @Test
    fun anAdminLatchesTheAppsMicOnAndReleasesIt() {
        signInAsOla()
        IntercomRuntime.command(IntercomCommand.ToggleTalkSelection("2"))
        await { state.selectedTalkChannels == setOf("2") }

        runBlocking { AuthRepository().forcePttOn(edge, ada, "ola") }
        // The server's forced PTT latches the app on the one selected channel "2", and the server
        // sees ola talking.
        await { state.latchGlobal && state.ownAudioActiveChannels == setOf("2") && server.isTalking("ola") }
        // The flag is persisted, so a fresh PublicationStore reads the latch as owned by the
        // admin.
        assertTrue(PublicationStore(app).remoteLatchOwned)
        message(R.string.msg_latch_enabled)

        runBlocking { AuthRepository().forcePttOff(edge, ada, "ola", null) }
        await { !state.latchGlobal && !server.isTalking("ola") }
        // The forced release clears the latch and that flag.
        assertFalse(PublicationStore(app).remoteLatchOwned)
        message(R.string.msg_ptt_released)
    }
}
