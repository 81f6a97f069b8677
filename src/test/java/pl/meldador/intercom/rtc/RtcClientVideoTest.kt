/*
 * Runs two signaling sessions against an IntercomStandIn server with two accounts, one granted
 * videoTx on channel 2 and the other videoRx. A real RtcClient publishes through a fake
 * VideoSourceProvider, and the test polls each client's recorded messages to see the source
 * appear, pause, be consumed and disappear. A second test checks that publishing is refused
 * without videoTx on the chosen channel and that the server then holds no video.
 */
package pl.meldador.intercom.rtc

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.VideoTrack
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.video.VideoProfile
import pl.meldador.intercom.video.VideoPublishRequest
import pl.meldador.intercom.video.VideoSourceInfo
import pl.meldador.intercom.video.VideoSourceProvider
import standin.server.Account
import standin.server.IntercomStandIn
import standin.server.Options

/** Ada publishes video through RtcClient on the stand-in; Ola, with videoRx on its channel, sees the source. */
@RunWith(RobolectricTestRunner::class)
class RtcClientVideoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server is started and trustInThisJvm is called while the test instance is built, before
     * any Client connects.
     */
    private val server = IntercomStandIn(
        Options(listOf(Account("ada", "ada-pass", videoTx = setOf("2")), Account("ola", "ola-pass", videoRx = setOf("2")))),
    ).start().also { it.trustInThisJvm() }
    private val edge = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
    /**
     * A real IO scope: the tests wait in wall-clock time through await, with no virtual clock.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Each Client logs in, connects and blocks until the socket is open; the copy-on-write list
     * lets the test thread read while callbacks append.
     */
    private inner class Client(user: String) {
        val messages = CopyOnWriteArrayList<JSONObject>()
        val signaling = SignalingClient(scope, object : SignalingClient.Listener {
            override fun onOpen() = Unit
            override fun onMessage(message: JSONObject) { messages += message }
            override fun onClosed(reason: String) = Unit
            override fun onError(error: Throwable) = Unit
            override fun onPing(rttMs: Long) = Unit
        })

        init {
            signaling.connect(edge, runBlocking { AuthRepository().login(edge, user, "$user-pass").token })
            await { signaling.isOpen() }
        }

        // Returns the newest message of a type, so an SFU_VIDEO_SOURCE_ADDED that is sent again is
        // read in its latest form.
        fun last(type: String) = messages.lastOrNull { it.optString("type") == type }
    }

    /**
     * The fake camera only hands out a fresh VideoTrack, which is enough for RtcClient to produce
     * from.
     */
    private val camera = object : VideoSourceProvider {
        override suspend fun start(profile: VideoProfile) = Unit
        override fun createProducerTrack() = VideoTrack()
        override fun stop() = Unit
    }

    @After
    fun stop() = server.close()

    /**
     * Checks every 20 ms for up to 10 s and fails with timed out.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun publishedVideoIsASourceForAViewerAndGoesAwayOnStop() = runBlocking {
        val ada = Client("ada")
        val ola = Client("ola")
        // AudioEngine gets the Robolectric application context; the trailing lambda returns 1.0
        // for any arguments.
        val rtc = RtcClient(scope, ada.signaling, AudioEngine(app)) { _, _, _ -> 1.0 }
        rtc.start(AudioSettings())
        // Channel 2 is chosen because ada's videoTx covers it and ola's videoRx receives it.
        rtc.updateVideoTxSelection(VideoTxRoutingMode.INDEPENDENT, setOf("2"))
        val producerId = rtc.publishVideo(camera, VideoPublishRequest("Cam"))

        await { ola.last("SFU_VIDEO_SOURCE_ADDED") != null }
        val source = VideoSourceInfo.fromJson(ola.last("SFU_VIDEO_SOURCE_ADDED")!!)!!
        // The source carries the producer ID, the publishing user and the display name from the
        // request.
        assertEquals(listOf(producerId, "ada", "Cam"), listOf(source.producerId, source.userId, source.displayName))
        assertEquals(listOf("2"), source.channelIds)

        // setVideoPaused returns true, and the pause reaches ola as a later SFU_VIDEO_SOURCE_ADDED
        // with paused set.
        assertTrue(rtc.setVideoPaused(true))
        await { ola.last("SFU_VIDEO_SOURCE_ADDED")!!.optBoolean("paused") }

        // Ola opens a recv transport and consumes the producer directly; consume succeeds while
        // the source is paused and reports kind video.
        val watch = ola.signaling.request("SFU_CREATE_TRANSPORT", JSONObject().put("direction", "recv"))
        val consumed = ola.signaling.request(
            "SFU_CONSUME",
            JSONObject().put("transportId", watch.getJSONObject("params").getString("id")).put("producerId", producerId),
        )
        assertEquals("video", consumed.getString("kind"))

        // stopVideo makes the server send SFU_VIDEO_SOURCE_REMOVED for this producer; rtc is
        // closed before the signaling clients.
        rtc.stopVideo()
        await { ola.last("SFU_VIDEO_SOURCE_REMOVED")?.optString("producerId") == producerId }
        rtc.close()
        ada.signaling.close()
        ola.signaling.close()
    }

    @Test
    fun videoWithoutVideoTxOnItsChannelsIsRefused() = runBlocking {
        val ola = Client("ola")
        val rtc = RtcClient(scope, ola.signaling, AudioEngine(app)) { _, _, _ -> 1.0 }
        rtc.start(AudioSettings())
        rtc.updateVideoTxSelection(VideoTxRoutingMode.INDEPENDENT, setOf("2"))
        // The refusal message must mention video TX, and the assertion prints the actual message
        // if it doesn't.
        val refusal = runCatching { rtc.publishVideo(camera, VideoPublishRequest("Cam")) }.exceptionOrNull()
        assertTrue(refusal?.message.orEmpty(), refusal?.message.orEmpty().contains("video TX"))
        // Only ola is connected, so single() finds its entry, and its empty videos shows that
        // nothing was registered.
        assertTrue(server.clients.values.single().videos.isEmpty())
        rtc.close()
        ola.signaling.close()
    }
}
