/*
 * Checks AutoPublicEndpointSelector.select, which builds a MANUAL_PUBLIC endpoint from an
 * advertised public host and port. It returns null when the pair is unusable or points back at the
 * primary server.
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
class AutoPublicEndpointSelectorTest {
    private val primary = ServerConfig("Box.example.com", 3026)

    @Test
    fun selectsPublicEndpointDefaultingPortTo3026() {
        // The host is trimmed, and a missing port becomes 3026.
        assertEquals(
            ServerConfig("public.example.com", 3026, EndpointKind.MANUAL_PUBLIC),
            AutoPublicEndpointSelector.select(primary, " public.example.com ", null),
        )
        // The primary's host with a different port is a separate endpoint, so it is accepted.
        assertEquals(443, AutoPublicEndpointSelector.select(primary, "box.example.com", 443)?.port)
    }

    @Test
    fun givesNullForBlankHostBadPortUnparsableHostOrThePrimaryItself() {
        assertNull(AutoPublicEndpointSelector.select(primary, null, 443))
        assertNull(AutoPublicEndpointSelector.select(primary, " ", 443))
        // Ports 0 and 70000 are outside the valid TCP range of 1 to 65535.
        assertNull(AutoPublicEndpointSelector.select(primary, "public.example.com", 0))
        assertNull(AutoPublicEndpointSelector.select(primary, "public.example.com", 70000))
        // Empty brackets cannot be parsed as a host.
        assertNull(AutoPublicEndpointSelector.select(primary, "[]", 443))
        // The host matches the primary regardless of case, and the missing port defaults to the
        // primary's 3026, so the result is the primary itself and gives null.
        assertNull(AutoPublicEndpointSelector.select(primary, "box.EXAMPLE.com", null))
    }
}
