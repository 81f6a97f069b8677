/*
 * Runs SignalingClient over a real socket against the server from startStandIn. Construction logs
 * in through AuthRepository to get a token. The listener pushes callbacks into blocking queues so
 * the test thread can wait, with a timeout, for messages, pings and closes that arrive on other
 * threads. The tests cover the first message and request replies, refusal of a bad token, and
 * keep-alive pings driven by both clocks.
 */
package pl.meldador.intercom.network

import android.os.Looper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.meldador.intercom.model.ServerConfig

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SignalingClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, token and
     * client; stop closes the client first, then the server.
     */
    private val server = startStandIn()
    private val edge = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
    private val token = runBlocking { AuthRepository().login(edge, "ada", "ada-pass").token }
    private val messages = LinkedBlockingQueue<JSONObject>()
    private val pings = LinkedBlockingQueue<Long>()
    private val closed = LinkedBlockingQueue<String>()
    /**
     * Gives the client a virtual clock that moves only through advanceTimeBy and runCurrent.
     */
    private val scope = TestScope()
    private val client = SignalingClient(scope, object : SignalingClient.Listener {
        override fun onOpen() = Unit
        override fun onMessage(message: JSONObject) { messages.add(message) }
        override fun onClosed(reason: String) { closed.add(reason) }
        override fun onError(error: Throwable) = Unit
        override fun onPing(rttMs: Long) { pings.add(rttMs) }
    })

    @After
    fun stop() {
        client.close()
        server.close()
    }

    @Test
    fun opensWithAGoodTokenAndAnswersRequests() {
        client.connect(edge, token)
        // The first message after connect is CHANNEL_NAMES_UPDATE, and it maps channel 2 to
        // Kamery.
        val first = messages.poll(10, SECONDS)!!
        assertEquals("CHANNEL_NAMES_UPDATE", first.getString("type"))
        assertEquals("Kamery", first.getJSONObject("channelNames").getString("2"))
        assertTrue(client.isOpen())
        // The created transport's id comes back under params.id and is passed to
        // SFU_CONNECT_TRANSPORT.
        val created = runBlocking { client.request("SFU_CREATE_TRANSPORT", JSONObject().put("direction", "send")) }
        val transportId = created.getJSONObject("params").getString("id")
        val connect = { id: String -> JSONObject().put("transportId", id).put("dtlsParameters", JSONObject()) }
        runBlocking { client.request("SFU_CONNECT_TRANSPORT", connect(transportId)) }
        // An error reply comes back as a SignalingException carrying the server's code.
        val refused = assertThrows(SignalingException::class.java) {
            runBlocking { client.request("SFU_CONNECT_TRANSPORT", connect("unknown")) }
        }
        assertEquals("TRANSPORT_NOT_FOUND", refused.code)
    }

    @Test
    fun isRefusedWithABadToken() {
        client.connect(edge, "not-a-token")
        // A rejected token ends in onClosed with no message delivered, and isOpen is false.
        assertNotNull(closed.poll(10, SECONDS))
        assertFalse(client.isOpen())
        assertNull(messages.poll())
    }

    @Test
    fun pingPongKeepsItOpen() {
        client.connect(edge, token)
        assertNotNull(messages.poll(10, SECONDS))
        // Lets the client's coroutines start before either clock moves.
        scope.runCurrent()
        // Four heartbeats: 20 s on both clocks, past the 13 s the client waits for a PONG.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            scope.advanceTimeBy(5_000)
            scope.runCurrent()
            // Each round must deliver an onPing within the real 10 s timeout.
            assertNotNull(pings.poll(10, SECONDS))
        }
        // No onClosed after 20 s of virtual time shows that every PONG arrived within the client's
        // wait.
        assertTrue(client.isOpen())
        assertTrue(closed.isEmpty())
    }
}
