/*
 * Checks AccessLinkUri: parse accepts only https join links that carry an exact-length secret and
 * no user info, and candidates turns the link's host and port into a list of endpoints to try.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

@RunWith(RobolectricTestRunner::class)
class AccessLinkUriTest {
    /**
     * Eight repeats of five characters plus three gives a secret of 43 URL-safe base64 characters.
     */
    private val secret = "Ab0_-".repeat(8) + "xyz"

    @Test
    fun parsesHttpsJoinLinkWithSecretAndPort() {
        // Surrounding whitespace and a trailing slash are accepted, and the port defaults to 443.
        val parsed = AccessLinkUri.parse("  https://intercom.example.com/join/$secret/ ")
        assertEquals(secret, parsed?.secret)
        assertEquals(AccessLinkUri.candidates("intercom.example.com", 443), parsed?.candidates)
        // The scheme matches regardless of case. The brackets come off the IPv6 host, and the
        // explicit port is used.
        assertEquals(AccessLinkUri.candidates("fe80::1", 8443), AccessLinkUri.parse("HTTPS://[fe80::1]:8443/join/$secret")?.candidates)
    }

    @Test
    fun rejectsAnythingButHttpsJoinWithExactSecretAndNoUserInfo() {
        // This list rejects, in order: null, a blank string, http, user info, a path other than
        // join, a 44-character secret, an extra path segment, and a missing host.
        listOf(
            null, " ", "http://h.example/join/$secret", "https://u@h.example/join/$secret", "https://h.example/pair/$secret",
            "https://h.example/join/${secret}x", "https://h.example/join/$secret/extra", "https:///join/$secret",
        ).forEach { assertNull(it, AccessLinkUri.parse(it)) }
    }

    @Test
    fun localHostsGetOneEdgeEntryOthersCloudThenPublic() {
        // A private IPv4 address, a link-local IPv6 address, a .local name in any case and a
        // single-label name all give one LOCAL_EDGE entry.
        listOf("10.1.2.3", "fe80::1", "Box.LOCAL", "intercom").forEach {
            assertEquals(it, listOf(ServerConfig(it, 3026, EndpointKind.LOCAL_EDGE)), AccessLinkUri.candidates(it, 3026))
        }
        // Other hosts give two candidates, AJA_CLOUD first and then MANUAL_PUBLIC.
        assertEquals(
            listOf(EndpointKind.AJA_CLOUD, EndpointKind.MANUAL_PUBLIC),
            AccessLinkUri.candidates("edge.example.org", 443).map { it.kind },
        )
    }
}
