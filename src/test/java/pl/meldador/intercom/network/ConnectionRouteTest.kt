/*
 * Checks ConnectionRoute. resolve decides which path to show and where that answer came from.
 * isHairpin spots a LAN route reached through the public host name. displayState ranks the
 * connection status, failback, path and endpoint kind into one HybridDisplayState.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.ConnectionPath.INTERNET
import pl.meldador.intercom.model.ConnectionPath.LOCAL
import pl.meldador.intercom.model.ConnectionPath.OFFLINE
import pl.meldador.intercom.model.ConnectionStatus.CONNECTING
import pl.meldador.intercom.model.ConnectionStatus.ERROR
import pl.meldador.intercom.model.ConnectionStatus.SIGNALING_CONNECTED
import pl.meldador.intercom.model.ConnectionStatus.WEBRTC_CONNECTED
import pl.meldador.intercom.model.EndpointKind.AJA_CLOUD
import pl.meldador.intercom.model.EndpointKind.LOCAL_EDGE
import pl.meldador.intercom.model.EndpointRole.PRIMARY
import pl.meldador.intercom.model.EndpointRole.SECONDARY
import pl.meldador.intercom.model.FailbackState.NONE
import pl.meldador.intercom.model.FailbackState.PENDING_AUDIO
import pl.meldador.intercom.model.FederationState.INACTIVE
import pl.meldador.intercom.model.FederationState.SYNCED
import pl.meldador.intercom.model.HybridDisplayState
import pl.meldador.intercom.network.ConnectionRoute.Resolved
import pl.meldador.intercom.network.ConnectionRoute.ServerRoute
import pl.meldador.intercom.network.ConnectionRoute.Source

@RunWith(RobolectricTestRunner::class)
class ConnectionRouteTest {
    @Test
    fun resolveIsOfflineUnlessConnectedThenServerPathThenSecondaryIsInternet() {
        // Before signaling connects, the result is OFFLINE whatever the server route or host says.
        assertEquals(Resolved(OFFLINE, Source.OFFLINE, true), ConnectionRoute.resolve(CONNECTING, ServerRoute(LOCAL), PRIMARY, "10.0.0.5"))
        // Once connected, a LOCAL path reported by the server is used with Source.SERVER, even on
        // the SECONDARY endpoint.
        assertEquals(Resolved(LOCAL, Source.SERVER, true), ConnectionRoute.resolve(WEBRTC_CONNECTED, ServerRoute(LOCAL), SECONDARY, null))
        val guess = Resolved(INTERNET, Source.CLIENT_ENDPOINT, false)
        // The server's OFFLINE route is not used. On SECONDARY the client's guess is INTERNET,
        // even for a host that looks local, and the third field is false.
        assertEquals(guess, ConnectionRoute.resolve(SIGNALING_CONNECTED, ServerRoute(OFFLINE), SECONDARY, "10.0.0.5"))
        // With no server route and a blank host, the guess is INTERNET as well.
        assertEquals(guess, ConnectionRoute.resolve(SIGNALING_CONNECTED, null, PRIMARY, " "))
    }

    @Test
    fun hairpinIsLocalPathWhoseLogicalHostIsThePublicHost() {
        val route = ServerRoute(LOCAL, logicalHost = "Box:8443")
        // The host part is compared after trimming and regardless of case, and the differing ports
        // are ignored.
        assertTrue(ConnectionRoute.isHairpin(route, " box:443 "))
        assertFalse(ConnectionRoute.isHairpin(route, "other"))
        assertFalse(ConnectionRoute.isHairpin(route, " "))
        // A route on the INTERNET path is never a hairpin.
        assertFalse(ConnectionRoute.isHairpin(route.copy(path = INTERNET), "box"))
    }

    @Test
    fun displayStateRanksStatusThenFailbackThenPathThenKind() {
        // Any status short of connected decides the result before the other inputs are looked at.
        assertEquals(HybridDisplayState.CONNECTING, ConnectionRoute.displayState(CONNECTING, LOCAL, LOCAL_EDGE, INACTIVE, NONE))
        // ERROR shows OFFLINE even while a failback is pending.
        assertEquals(HybridDisplayState.OFFLINE, ConnectionRoute.displayState(ERROR, LOCAL, LOCAL_EDGE, INACTIVE, PENDING_AUDIO))
        // A pending failback outranks the path and federation.
        assertEquals(HybridDisplayState.FAILBACK_PENDING, ConnectionRoute.displayState(WEBRTC_CONNECTED, LOCAL, LOCAL_EDGE, SYNCED, PENDING_AUDIO))
        // On a LOCAL path, federation SYNCED gives LAN_FEDERATED, and INACTIVE gives plain LAN.
        assertEquals(HybridDisplayState.LAN_FEDERATED, ConnectionRoute.displayState(WEBRTC_CONNECTED, LOCAL, AJA_CLOUD, SYNCED, NONE))
        assertEquals(HybridDisplayState.LAN, ConnectionRoute.displayState(WEBRTC_CONNECTED, LOCAL, AJA_CLOUD, INACTIVE, NONE))
        // On the INTERNET path the endpoint kind decides, and being connected by signaling alone
        // is enough to reach this ranking.
        assertEquals(HybridDisplayState.INTERNET_AJA_CLOUD, ConnectionRoute.displayState(WEBRTC_CONNECTED, INTERNET, AJA_CLOUD, SYNCED, NONE))
        assertEquals(HybridDisplayState.INTERNET_MANUAL, ConnectionRoute.displayState(SIGNALING_CONNECTED, INTERNET, LOCAL_EDGE, SYNCED, NONE))
    }
}
