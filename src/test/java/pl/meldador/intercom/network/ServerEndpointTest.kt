/*
 * ServerEndpoint.parse turns an address field and a port field into host and port, throwing
 * IllegalArgumentException on bad input; parseOptionalSecondary does the same for an optional
 * public secondary.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointKind

@RunWith(RobolectricTestRunner::class)
class ServerEndpointTest {
    @Test
    fun parsesHostPortSchemeAndBracketedIpv6() {
        // The scheme and path are stripped, and a port inside the address is used when the port
        // field is empty.
        assertEquals("10.0.0.5" to 4000, ServerEndpoint.parse("https://10.0.0.5:4000/x", "").let { it.host to it.port })
        // An IPv6 host loses its brackets and keeps the port that follows them.
        assertEquals("fe80::1" to 4100, ServerEndpoint.parse("[fe80::1]:4100", "").let { it.host to it.port })
        // A blank port field gives DEFAULT_PORT; otherwise the field sets the port.
        assertEquals(ServerEndpoint.DEFAULT_PORT, ServerEndpoint.parse("server.local", " ").port)
        assertEquals(5000, ServerEndpoint.parse("server.local", "5000").port)
        assertEquals(EndpointKind.MANUAL_PUBLIC, ServerEndpoint.parseOptionalSecondary("public.example", "443")?.kind)
        // A blank address makes the secondary null instead of throwing.
        assertEquals(null, ServerEndpoint.parseOptionalSecondary(" ", "443"))
    }

    @Test
    fun refusesBadPortAndEmptyAddress() {
        // 70000 is above the 65535 limit and abc is not a number; an empty address or empty
        // brackets throw as well.
        assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.parse("host", "70000") }
        assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.parse("host", "abc") }
        assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.parse("", "") }
        assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.parse("[]", "") }
    }
}
