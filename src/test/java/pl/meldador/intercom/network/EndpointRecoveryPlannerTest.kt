/*
 * Tabulates EndpointRecoveryPlanner.plan, which maps a boolean, the current EndpointRole and two
 * more booleans to an EndpointRecoveryDecision. The test names read the flags as LAN available,
 * session live and session connecting.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointRole.PRIMARY
import pl.meldador.intercom.model.EndpointRole.SECONDARY
import pl.meldador.intercom.network.EndpointRecoveryDecision.KEEP_CURRENT
import pl.meldador.intercom.network.EndpointRecoveryDecision.PROBE_LAN_WHILE_CONNECTED
import pl.meldador.intercom.network.EndpointRecoveryDecision.RECONNECT_INTERNET
import pl.meldador.intercom.network.EndpointRecoveryDecision.RECONNECT_LAN

@RunWith(RobolectricTestRunner::class)
class EndpointRecoveryPlannerTest {
    @Test
    fun withoutLanKeepsOnlyLiveOrConnectingSecondary() {
        // Without LAN, a SECONDARY that is live or connecting is kept, but PRIMARY is reconnected
        // over the internet even with both flags true.
        assertEquals(KEEP_CURRENT, EndpointRecoveryPlanner.plan(false, SECONDARY, true, false))
        assertEquals(KEEP_CURRENT, EndpointRecoveryPlanner.plan(false, SECONDARY, false, true))
        assertEquals(RECONNECT_INTERNET, EndpointRecoveryPlanner.plan(false, SECONDARY, false, false))
        assertEquals(RECONNECT_INTERNET, EndpointRecoveryPlanner.plan(false, PRIMARY, true, true))
    }

    @Test
    fun withLanProbesFromLiveSecondaryKeepsLiveOrConnectingPrimaryElseReconnectsLan() {
        // With LAN, a live SECONDARY stays up while LAN is probed, and a SECONDARY that is only
        // connecting is dropped for LAN.
        assertEquals(PROBE_LAN_WHILE_CONNECTED, EndpointRecoveryPlanner.plan(true, SECONDARY, true, false))
        assertEquals(RECONNECT_LAN, EndpointRecoveryPlanner.plan(true, SECONDARY, false, true))
        // PRIMARY is kept while live or connecting and reconnected over LAN once it is neither.
        assertEquals(KEEP_CURRENT, EndpointRecoveryPlanner.plan(true, PRIMARY, true, false))
        assertEquals(KEEP_CURRENT, EndpointRecoveryPlanner.plan(true, PRIMARY, false, true))
        assertEquals(RECONNECT_LAN, EndpointRecoveryPlanner.plan(true, PRIMARY, false, false))
    }
}
