/*
 * Runs AuthRepository, EdgeIdentityResolver and OrgDirectory over real HTTPS against an
 * IntercomStandIn server built from fixed accounts, channels, an organisation code and an
 * access-link setup. Each test instance starts its own server, and stop closes it after each test.
 * The tests cover login, the me endpoint, pinning the edge identity, the one-time access-link
 * exchange, organisation lookup, and saving PTTX presets with revisions.
 */
package pl.meldador.intercom.network

import java.util.UUID
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.ChannelPermission
import pl.meldador.intercom.model.DEFAULT_PTTX_PRESETS
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig
import standin.server.Account
import standin.server.IntercomStandIn
import standin.server.Options

/**
 * This secret is configured on the server, and the access-link test builds its join link from it.
 */
internal const val LINK_SECRET = "Qm3tsRB1vmXvDNXdF1NsqV1ry4MbbVNtbRHjc72jaK2"

/** Starts the stand-in and makes it trusted through the JVM's default trust store. */
internal fun startStandIn(): IntercomStandIn = IntercomStandIn(
    Options(
        accounts = listOf(
            Account("ada", "ada-pass", "admin", setOf("1", "2"), setOf("1", "2", "3"), setOf("1", "2"), setOf("1", "2")),
            Account("ola", "ola-pass", talk = setOf("2"), listen = setOf("2", "3"), videoTx = setOf("2"), videoRx = setOf("2")),
            Account("ela", "ela-pass", talk = setOf("2"), listen = setOf("2"), videoTx = setOf("2"), videoRx = setOf("2")),
        ),
        channels = linkedMapOf("1" to "Reżyseria", "2" to "Kamery", "3" to "Scena"),
        orgCode = "studio-a",
        accessLinkSecret = LINK_SECRET,
        accessLinkUser = "ola",
    ),
).start().also { it.trustInThisJvm() }

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * JUnit makes a new instance per test, so every test gets a fresh server with fresh state,
     * such as an access link that is still unused.
     */
    private val server = startStandIn()
    /**
     * The edge is reached over loopback on the server's port, and no edgeId is pinned.
     */
    private val edge = ServerConfig("127.0.0.1", server.port)
    private val auth = AuthRepository()

    @After
    fun stop() = server.close()

    /**
     * Runs the suspending call to completion and requires an AuthHttpException, which it returns
     * so that the status code can be checked.
     */
    private fun refusal(call: suspend () -> Any): AuthHttpException =
        assertThrows(AuthHttpException::class.java) { runBlocking { call() } }

    @Test
    fun loginAcceptsPasswordAndRefusesWrongPasswordOrUnknownUser() = runBlocking {
        val result = auth.login(edge, "ola", "ola-pass")
        assertTrue(result.token.isNotBlank())
        assertEquals("ola", result.username)
        // A wrong password and an unknown user both answer 401.
        assertEquals(401, refusal { auth.login(edge, "ola", "wrong") }.statusCode)
        assertEquals(401, refusal { auth.login(edge, "nobody", "ola-pass") }.statusCode)
    }

    @Test
    fun meReportsThePermissionsAndChannelsTheServerHolds() = runBlocking {
        val me = auth.me(edge, auth.login(edge, "ola", "ola-pass").token)
        assertEquals("user", me.role)
        // Channel 1 appears in the list even though this account has no rights on it, which is why
        // its permission entry is empty.
        assertEquals(listOf("1", "2", "3"), me.channels)
        assertEquals(
            mapOf(
                "1" to ChannelPermission(),
                "2" to ChannelPermission(talk = true, listen = true, videoTx = true, videoRx = true),
                "3" to ChannelPermission(listen = true),
            ),
            me.permissions,
        )
        assertEquals(server.edgeId, me.primaryServerId)
        assertEquals(server.lanBase, me.remoteAccess?.lanBase)
        // The cloud endpoint is built from the server's cloud port with the AJA_CLOUD kind.
        assertEquals(ServerConfig("localhost", server.cloudPort!!, EndpointKind.AJA_CLOUD), me.cloudServer)
        assertEquals("admin", auth.me(edge, auth.login(edge, "ada", "ada-pass").token).role)
        // An unknown token gives 401.
        assertEquals(401, refusal { auth.me(edge, "not-a-token") }.statusCode)
    }

    @Test
    fun identityProbeLearnsTheEdgeIdAndAnotherIdIsRefused() = runBlocking {
        // A plain client can learn the edge id from the server before any id is pinned.
        assertEquals(server.edgeId, EdgeIdentityResolver.resolve(OkHttpClient(), edge).edgeId)
        val other = edge.copy(edgeId = UUID.randomUUID().toString())
        val error = runCatching { auth.login(other, "ola", "ola-pass") }.exceptionOrNull()
        // Pinning a different edge id makes the call fail in the TLS layer with
        // SSLPeerUnverifiedException, not with an HTTP status.
        assertTrue("$error", error is SSLPeerUnverifiedException)
    }

    @Test
    fun accessLinkIsExchangedOnce() = runBlocking {
        val link = AccessLinkUri.parse("https://127.0.0.1:${server.port}/join/$LINK_SECRET")!!
        // A loopback host counts as local, so the link yields exactly one candidate.
        val result = auth.exchangeAccessLink(link.candidates.single(), link.secret)
        assertEquals("ola", result.username)
        assertEquals(server.edgeId, result.serverId)
        // The exchange reports the same LAN endpoint as the edge config used elsewhere.
        assertEquals(edge, result.lanServer)
        assertEquals("ola", auth.me(edge, result.token).username)
        // Exchanging the same secret a second time gives 401, so a link can be used only once.
        assertEquals(401, refusal { auth.exchangeAccessLink(link.candidates.single(), link.secret) }.statusCode)
    }

    @Test
    fun organisationCodeIsFoundAndAnUnknownOneIsNot() = runBlocking {
        // OrgDirectory takes its base URL from this system property. The finally block clears it
        // so that no later test inherits it.
        System.setProperty(OrgDirectory.BASE_URL_PROPERTY, server.cloudUrl!!)
        try {
            val entry = OrgDirectory().resolve("studio-a")!!
            val cloud = ServerConfig("localhost", server.cloudPort!!, EndpointKind.AJA_CLOUD)
            assertEquals(cloud, entry.intercom)
            assertEquals("ada", auth.login(cloud, "ada", "ada-pass").username)
            // An unknown organisation code resolves to null, not to an error.
            assertNull(OrgDirectory().resolve("other-org"))
        } finally {
            System.clearProperty(OrgDirectory.BASE_URL_PROPERTY)
        }
    }

    @Test
    fun pttxPresetsAreSavedAndAStaleRevisionIsAConflict() = runBlocking {
        val token = auth.login(edge, "ola", "ola-pass").token
        // The first save, with no revision given, creates revision 1.
        assertEquals(1L, auth.savePttxPresets(edge, token, DEFAULT_PTTX_PRESETS, null).revision)
        val edited = DEFAULT_PTTX_PRESETS.map { it.copy(text = it.text + " 2") }
        // Saving with the current revision succeeds and moves the revision to 2.
        val saved = auth.savePttxPresets(edge, token, edited, 1)
        assertEquals(2L to false, saved.revision to saved.conflict)
        val stale = auth.savePttxPresets(edge, token, DEFAULT_PTTX_PRESETS, 1)
        // A save based on the outdated revision 1 is refused as a conflict. The server's stored
        // presets and revision 2 come back instead.
        assertEquals(PttxConfigResult(saved.presets, 2, conflict = true), stale)
        assertEquals(2L, auth.me(edge, token).pttxRevision)
        // The stored presets are the edited ones, so the stale save did not overwrite them.
        assertFalse(saved.presets == DEFAULT_PTTX_PRESETS)
    }
}
