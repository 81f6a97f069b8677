/*
 * Tests the connection details sheet, the alert bar's Retry, automatic reconnection, the LAN
 * rescan and the LAN/internet preference, on top of ScreenTestBase. Helpers find rows and buttons
 * by label and value. awaitClockStopped waits without moving the virtual clock, so only Retry can
 * trigger a reconnect. talksOn checks on the server that ada has one connection talking on the
 * expected channels, which is how the tests see talk restored after each move.
 */
package pl.meldador.intercom.ui

import android.app.Notification
import android.app.NotificationManager
import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import pl.meldador.intercom.R
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.diag.NetworkHistoryStore
import pl.meldador.intercom.diag.summarizeNetworkHistory
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.LanRescanState
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.service.IntercomService
import standin.host.AppHost
import standin.host.ShadowNsdManagerWithExecutor

/** The connection: its details and history, Retry, the LAN rescan and the LAN / internet preference. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManagerWithExecutor::class])
class ConnectionDetailsSheetTest : ScreenTestBase() {
    /** The route in the top bar opens the details. */
    private fun openDetails() = compose.onNode(hasClickAction() and hasText(text(R.string.connection_lan), substring = true)).performClick()

    /**
     * Scrolling is tried first and its failure ignored, since not every button sits in a
     * scrollable container.
     */
    private fun press(label: String) = compose.onNode(hasClickAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performClick()

    /** A details row: its label with its value. */
    private fun showsRow(label: String, value: () -> String) = await { compose.onAllNodes(hasText(label) and hasText(value())).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The text is read as a CharSequence and converted, so styled text compares equal as a String.
     */
    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(IntercomService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Waits with the clock stopped, so a reconnect the service schedules with back-off cannot run. */
    private fun awaitClockStopped(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idle runs only the tasks already due and leaves the clock where it is, unlike the
            // idleFor used by await.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun detailsShowTheEndpointRouteAndPingAndTheHistorySummary() {
        onAir()
        // Waits for a first ping, so the ping row has a value to show.
        await { state.pingMs != null }
        openDetails()
        showsRow(text(R.string.status)) { text(R.string.connected) }
        showsRow(text(R.string.connection_host)) { "${text(R.string.connection_lan)} · 127.0.0.1:${server.port}" }
        showsRow(text(R.string.route)) { text(R.string.connection_lan) }
        showsRow(text(R.string.ping)) { "${state.pingMs} ms" }
        // The summary of the hour the service recorded.
        val summary = { summarizeNetworkHistory(NetworkHistoryStore.history.value, System.currentTimeMillis()) }
        showsRow(text(R.string.ping_p95)) { "${summary().p95PingMs} ms" }
        showsRow(text(R.string.disconnects)) { "${summary().disconnectCount}" }
        shows(text(R.string.availability))
    }

    /** Whether ada's one connection on the server talks on exactly [channels]. */
    private fun talksOn(vararg channels: String) =
        server.clients.values.filter { it.account.username == "ada" }.singleOrNull()?.talks?.values?.singleOrNull()?.channelIds?.toSet() == channels.toSet()

    /** Latched talk on both of ada's talk channels. */
    private fun latchTalk() {
        IntercomRuntime.command(IntercomCommand.ToggleTalkSelection("1"))
        IntercomRuntime.command(IntercomCommand.ToggleTalkSelection("2"))
        IntercomRuntime.command(IntercomCommand.SetLatch(true))
        // Both channels must end up in a single talk producer.
        await { talksOn("1", "2") }
    }

    @Test
    fun retryInTheAlertBarReconnectsAfterTheServerDropsTheConnection() {
        onAir()
        server.clients.values.forEach { it.socket.close(1001, "x") }
        // The state and the notification must both show offline while the clock is held.
        awaitClockStopped { state.offlineIndicationActive && notificationText() == text(R.string.notification_offline) }
        // The bar gives the app's own words, not the socket's close reason.
        awaitClockStopped { compose.onAllNodes(hasText(text(R.string.alert_reconnecting))).fetchSemanticsNodes().isNotEmpty() }
        awaitClockStopped { compose.onAllNodes(hasText(text(R.string.alert_offline_detail))).fetchSemanticsNodes().isNotEmpty() }
        // The tap is the only thing that can reconnect here, since the back-off timer cannot fire.
        click(text(R.string.retry))
        awaitClockStopped {
            state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED &&
                notificationText() == text(R.string.notification_connected_host, "127.0.0.1")
        }
        // Back online, the online tone plays.
        val signals = ReflectionHelpers.getField<Any>(service(), "signals")
        val sounds = shadowOf(ReflectionHelpers.getField<SoundPool>(signals, "soundPool"))
        // The online tone is loaded from a wav file in the app's cache directory, so it is checked
        // by that path.
        val online = File(app.cacheDir, "aja_intercom_online_signal.wav").absolutePath
        sounds.notifyPathLoaded(online, true)
        assertTrue(sounds.wasPathPlayed(online))
    }

    @Test
    fun theSessionComesBackByItselfWithItsTalkWhenTheServersPortOpensAgain() {
        onAir()
        latchTalk()
        // A refused attempt may fail before the app's call suspends, which stalled the reconnect; some rounds meet that.
        repeat(4) {
            // Each round closes the port so the next attempts are refused, and reopens it only
            // after the pumps below.
            server.closePort()
            await { state.offlineIndicationActive }
            // The first attempt (after about 0.5 s) is refused at once; the port opens before the next one.
            repeat(35) { AppHost.pump() }
            server.reopen()
            // Recovery also has to bring back the primary endpoint and the talk on both channels.
            await { state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && state.activeEndpointRole == EndpointRole.PRIMARY && talksOn("1", "2") }
        }
    }

    @Test
    fun lanRescanFindsTheServerAndSwitchingToItUpdatesTheSessionServer() {
        // The session knows the server by name; on the LAN it answers at its address.
        SessionStore(app).saveSession(StoredSession(edge.copy(host = "localhost"), token("ada", "ada-pass"), "ada"))
        onAir()
        openDetails()
        press(text(R.string.check_lan))
        await { state.lanRescan == LanRescanState.Scanning }
        // Retried until the NSD answer is accepted. Its result is the condition that AppHost.await
        // polls.
        AppHost.await { AppHost.answerNsd(app, "Studio", "127.0.0.1", server.port, server.edgeId) }
        shows(text(R.string.found_server, "Studio · 127.0.0.1:${server.port}"))
        press(text(R.string.switch_lan))
        val found = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
        // The live session moves there, though the old address still answers.
        await { state.server == found && state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && state.connectionDetail == "127.0.0.1" }
        // Both the live session and the stored session move to the found address.
        assertEquals(found, service().session?.server)
        assertEquals(found, SessionStore(app).loadSession()?.server)
    }

    @Test
    fun internetIsRefusedWithoutAnAddressToReachItBy() {
        // With the cloud listener disabled, the session has no internet address, so the manual
        // choice is refused.
        server.cloudStatus = "DISABLED"
        onAir()
        openDetails()
        press(text(R.string.connection_manual_internet))
        shows(text(R.string.msg_configure_internet))
        // A refused request leaves the preference on AUTO and the connection on the primary
        // endpoint.
        assertEquals(EndpointPreference.AUTO, state.endpointPreference)
        assertEquals(EndpointRole.PRIMARY, state.activeEndpointRole)
    }

    @Test
    fun internetMovesToTheCloudEndpointAndStaysThereUntilLanIsChosen() {
        // The server advertises its cloud listener, which becomes the session's internet endpoint.
        onAir()
        // The cloud server must be known before internet can be chosen.
        await { service().session?.cloudServer != null }
        latchTalk()
        openDetails()
        press(text(R.string.connection_manual_internet))
        await { state.activeEndpointRole == EndpointRole.SECONDARY && state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED }
        // Talk is set up afresh on the new server session.
        await { talksOn("1", "2") }
        assertEquals(EndpointKind.AJA_CLOUD, state.activeEndpointKind)
        showsRow(text(R.string.connection_host)) { "${text(R.string.connection_cloud)} · localhost" }
        // The LAN answers the service's probes meanwhile, but a forced internet endpoint stays.
        repeat(150) { AppHost.pump() }
        assertEquals(EndpointRole.SECONDARY, state.activeEndpointRole)

        // The LAN row becomes the button that returns, and the preference ends up FORCE_LAN rather
        // than AUTO.
        press(text(R.string.connection_lan))
        await { state.activeEndpointRole == EndpointRole.PRIMARY && state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && talksOn("1", "2") }
        assertEquals(EndpointKind.LOCAL_EDGE, state.activeEndpointKind)
        assertEquals(EndpointPreference.FORCE_LAN, state.endpointPreference)
    }
}
