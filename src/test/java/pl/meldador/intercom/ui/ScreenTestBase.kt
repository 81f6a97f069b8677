/*
 * Shared setup for the signed-in screen tests. A rule chain prepares a fresh AppState, the
 * in-process server, the OrgDirectory URL, the keystore, the microphone grant, a speaker device
 * and ada's stored session before the compose rule launches MainActivity, and it stops media,
 * services and the server afterwards. The helpers wrap compose finders in AppHost.await, and each
 * poll also starts any service the app has asked for. Peer drives a second account through the
 * app's own SignalingClient and records everything it receives, so tests can check what the server
 * forwarded.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.OrgDirectory
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.network.startStandIn
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.service.IntercomService
import pl.meldador.intercom.service.closeMedia
import standin.host.AndroidKeyStoreStandIn
import standin.host.AppHost
import standin.server.IntercomStandIn

/**
 * The signed-in screen through MainActivity: "ada" (admin; talk 1,2; listen 1,2,3; video TX and RX 1,2) comes back to her stored
 * session on the stand-in server; [peer] is "ola" (talk 2; listen 2,3; video TX and RX 2), a second client on the same server
 * ("ela" has the same rights on channel 2 only).
 */
abstract class ScreenTestBase {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: IntercomStandIn
    protected lateinit var edge: ServerConfig
    /**
     * Not a rule of its own: it runs inside chain, so the activity starts only after the watcher's
     * starting has prepared everything.
     */
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every read sees the runtime's latest state and never a saved snapshot.
     */
    protected val state: AppState get() = IntercomRuntime.state.value
    /**
     * Lazy, so tests that need no peer open no client; finished still touches it, which builds it
     * when a test never did.
     */
    protected val peer by lazy { Peer("ola") }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            // Resets the process-wide runtime state, which outlives a single test.
            IntercomRuntime.replace(AppState())
            AppHost.reset()
            server = startStandIn()
            // The server's port on loopback, reused for ada's token and for every Peer connection.
            edge = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
            // Points OrgDirectory at the server's cloud port through a system property.
            System.setProperty(OrgDirectory.BASE_URL_PROPERTY, "https://localhost:${server.cloudPort}")
            AndroidKeyStoreStandIn.install()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The phone's own speaker and microphone, as the OS reports them.
            val audio = shadowOf(app.getSystemService(AudioManager::class.java))
            // Gives the AudioManager a built-in speaker as its only communication device.
            audio.setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
            // The session the app resumes when it starts, with a token from a real login using
            // ada's password.
            SessionStore(app).saveSession(StoredSession(edge, token("ada", "ada-pass"), "ada"))
        }

        override fun finished(description: Description) {
            // runCatching keeps a failure to close the peer from skipping the teardown of services
            // and server below.
            runCatching { peer.client.close() }
            // Every service the app started gets closeMedia and then destroy, before the server
            // closes.
            AppHost.startRequestedServices(app).values.forEach {
                (it.get() as? IntercomService)?.closeMedia()
                it.destroy()
            }
            server.close()
        }
    }).around(compose)

    /**
     * Blocks on a login against edge and returns the token; used for ada's session and for each
     * Peer.
     */
    protected fun token(user: String, password: String) = runBlocking { AuthRepository().login(edge, user, password).token }

    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Fails unless the app has requested IntercomService, because getValue needs that key to be
     * present.
     */
    protected fun service(): IntercomService = AppHost.startRequestedServices(app).getValue(IntercomService::class.java.name).get() as IntercomService

    /** Waits until ada's session is on air and the signed-in screen shows. */
    protected fun onAir() = await {
        AppHost.startRequestedServices(app)
        // Both must hold: logged in and at WEBRTC_CONNECTED.
        state.loggedIn && state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED
    }

    /**
     * Each poll first starts any services the app requested in the meantime, then checks the
     * condition.
     */
    protected fun await(condition: () -> Boolean) = AppHost.await {
        AppHost.startRequestedServices(app)
        condition()
    }

    /**
     * Scrolls the node into view where it can; runCatching ignores a failed scroll, and the click
     * then goes ahead.
     */
    protected fun click(label: String) = compose.onNode(hasText(label)).apply { runCatching { performScrollTo() } }.performClick()

    protected fun clickDescribed(description: String) = compose.onNode(hasContentDescription(description)).performClick()

    protected fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    /**
     * A substring match, so a label inside longer text counts; it waits for the label instead of
     * asserting once.
     */
    protected fun shows(label: String) = await { compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** [user], a second client on the stand-in: listens and talks with the app's own SignalingClient. */
    protected inner class Peer(private val user: String) {
        /**
         * Filled from the client's IO coroutine and read from the test thread, hence a
         * CopyOnWriteArrayList.
         */
        val messages = CopyOnWriteArrayList<JSONObject>()
        /**
         * Only onMessage records anything; the other callbacks do nothing.
         */
        val client = SignalingClient(CoroutineScope(Dispatchers.IO), object : SignalingClient.Listener {
            override fun onOpen() = Unit
            override fun onMessage(message: JSONObject) { messages += message }
            override fun onClosed(reason: String) = Unit
            override fun onError(error: Throwable) = Unit
            override fun onPing(rttMs: Long) = Unit
        })

        fun join(vararg listen: String) {
            // The password follows the user-pass pattern, e.g. ola-pass for ola.
            client.connect(edge, token(user, "$user-pass"))
            await { client.isOpen() }
            // Sends the full listen list in one request; join with no channels sends an empty
            // list.
            runBlocking { client.request("LISTEN_STATE", JSONObject().put("channelIds", JSONArray(listen.toList()))) }
        }

        /** Starts talking on [channel]; returns the producer id. */
        fun talk(channel: String): String = produce("audio", channel, JSONObject().put("role", "talk"))

        /** Publishes a camera on [channel]; returns the producer id. */
        fun publishVideo(channel: String): String = produce("video", channel, JSONObject().put("sourceType", "camera").put("displayName", "$user cam"))

        /**
         * Three requests in order: create a send transport, connect it with empty DTLS parameters,
         * then produce on it for the channel with the given appData. The producerId comes from the
         * last reply.
         */
        private fun produce(kind: String, channel: String, appData: JSONObject): String = runBlocking {
            val id = client.request("SFU_CREATE_TRANSPORT", JSONObject().put("direction", "send")).getJSONObject("params").getString("id")
            client.request("SFU_CONNECT_TRANSPORT", JSONObject().put("transportId", id).put("dtlsParameters", JSONObject()))
            client.request(
                "SFU_PRODUCE",
                JSONObject().put("transportId", id).put("kind", kind).put("rtpParameters", JSONObject())
                    .put("channelIds", JSONArray().put(channel)).put("appData", appData),
            ).getString("producerId")
        }

        /** Whether the latest news the peer got of [producerId] announces it as a video source. */
        fun seesVideo(producerId: String): Boolean = messages.lastOrNull {
            // Only SFU_VIDEO_SOURCE_ADDED or SFU_VIDEO_SOURCE_REMOVED for this producer count, and
            // the latest one decides: an add then a remove gives false, and no such message gives
            // false.
            it.optString("producerId") == producerId && it.optString("type").let { t -> t == "SFU_VIDEO_SOURCE_ADDED" || t == "SFU_VIDEO_SOURCE_REMOVED" }
        }?.optString("type") == "SFU_VIDEO_SOURCE_ADDED"

        fun stopTalking(producerId: String) = runBlocking {
            client.request("SFU_CLOSE_PRODUCER", JSONObject().put("kind", "audio").put("producerId", producerId))
        }

        /** Whether [user] talks on [channel] in the latest presence the peer got. */
        fun seesTalking(user: String, channel: String): Boolean = sees(user, channel, "talking")

        /** Whether the server has [user] listening on [channel], as the latest presence the peer got says. */
        fun seesListening(user: String, channel: String): Boolean = sees(user, channel, "listening")

        private fun sees(user: String, channel: String, flag: String): Boolean {
            // Only the latest PRESENCE_UPDATE counts; with none yet, or with no entry for the
            // channel, the answer is false.
            val latest = messages.lastOrNull { it.optString("type") == "PRESENCE_UPDATE" } ?: return false
            val users = latest.getJSONObject("channels").optJSONArray(channel) ?: return false
            // True when some entry for the channel has this username with the flag set to true.
            return (0 until users.length()).any { users.getJSONObject(it).let { u -> u.getString("username") == user && u.getBoolean(flag) } }
        }
    }
}
