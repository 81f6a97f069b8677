/*
 * Tests isIpv4OnLocalSubnet, which says whether an IPv4 host falls under any of the given
 * (address, prefix length) pairs.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointNetworkSelectorTest {
    @Test
    fun ipv4HostIsOnLocalSubnetWhenItMatchesAnyAddressUnderItsPrefix() {
        val lan = listOf("fe80::1" to 64, "10.9.9.9" to 8, "192.168.1.5" to 24)
        assertTrue(EndpointNetworkSelector.isIpv4OnLocalSubnet("192.168.1.20", lan))
        assertTrue(EndpointNetworkSelector.isIpv4OnLocalSubnet("10.200.0.1", lan))
        assertFalse(EndpointNetworkSelector.isIpv4OnLocalSubnet("192.168.2.20", lan))
        // Prefix 0 matches any IPv4 host; prefix 33 is out of range and matches nothing, not even
        // the address itself.
        assertTrue(EndpointNetworkSelector.isIpv4OnLocalSubnet("8.8.8.8", listOf("192.168.1.5" to 0)))
        assertFalse(EndpointNetworkSelector.isIpv4OnLocalSubnet("192.168.1.5", listOf("192.168.1.5" to 33)))
        // An octet above 255 or a host name is not an IPv4 literal and gives false.
        assertFalse(EndpointNetworkSelector.isIpv4OnLocalSubnet("192.168.1.300", lan))
        assertFalse(EndpointNetworkSelector.isIpv4OnLocalSubnet("box.local", lan))
    }
}
