/*
 * Tests ServerIdentity. Its match compares discovered servers against an expected server ID and
 * the current endpoint and returns NoIdentity, NoMatch, Unchanged or EndpointChanged.
 * verifiedIdentityMatches compares two IDs, and the recovery checks decide when connect failures
 * should start a LAN discovery.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.ServerIdentity.Match

@RunWith(RobolectricTestRunner::class)
class ServerIdentityTest {
    /**
     * Builds a DiscoveredServer named Edge, on port 3026 unless another port is given.
     */
    private fun found(id: String, host: String, port: Int = 3026) = DiscoveredServer(id, "Edge", host, port)

    @Test
    fun matchPrefersCurrentEndpointThenLowestHostAndPort() {
        val current = ServerConfig("BOX.local", 3026)
        // A blank expected ID gives NoIdentity even though a server sits at the current endpoint;
        // an ID that matches no discovered server gives NoMatch.
        assertEquals(Match.NoIdentity, ServerIdentity.match(listOf(found("", "box.local")), " ", current))
        assertEquals(Match.NoMatch, ServerIdentity.match(listOf(found("s2", "box.local")), "s1", current))
        val atCurrent = found("s1", "box.local")
        // Hosts compare ignoring case, so box.local:3026 is the current endpoint and wins as
        // Unchanged even though a.local sorts first.
        assertEquals(Match.Unchanged(atCurrent), ServerIdentity.match(listOf(found("s1", "a.local"), atCurrent), "s1", current))
        // No s1 entry is at the current endpoint, so the lowest host and then port wins:
        // a.local:3026 beats a.local:4000 and b.local, and s2 is ignored.
        val moved = listOf(found("s1", "b.local"), found("s1", "a.local", 4000), found("s1", "a.local"), found("s2", "0.local"))
        assertEquals(Match.EndpointChanged(found("s1", "a.local")), ServerIdentity.match(moved, "s1", current))
        // The reversed list gives the same answer, so input order doesn't decide.
        assertEquals(Match.EndpointChanged(found("s1", "a.local")), ServerIdentity.match(moved.reversed(), "s1", current))
    }

    @Test
    fun verifiedIdentityNeedsTwoEqualNonBlankIds() {
        // Both IDs must be non-null, non-blank and equal.
        assertTrue(ServerIdentity.verifiedIdentityMatches("s1", "s1"))
        assertFalse(ServerIdentity.verifiedIdentityMatches("s1", "s2"))
        assertFalse(ServerIdentity.verifiedIdentityMatches(" ", " "))
        assertFalse(ServerIdentity.verifiedIdentityMatches(null, null))
    }

    @Test
    fun recoveryDiscoveryNeedsThreePrimaryNonAuthFailuresAndAnIdleLanSession() {
        // By the test name, the first flag marks auth failures; only non-auth failures on PRIMARY
        // count.
        assertTrue(ServerIdentity.countsTowardsRecovery(false, EndpointRole.PRIMARY))
        assertFalse(ServerIdentity.countsTowardsRecovery(true, EndpointRole.PRIMARY))
        assertFalse(ServerIdentity.countsTowardsRecovery(false, EndpointRole.SECONDARY))
        // Discovery starts at a count of three with the next two flags true and the last two
        // false; flipping any one flag blocks it, even at nine.
        assertTrue(ServerIdentity.shouldStartRecoveryDiscovery(3, true, true, false, false))
        assertFalse(ServerIdentity.shouldStartRecoveryDiscovery(2, true, true, false, false))
        assertFalse(ServerIdentity.shouldStartRecoveryDiscovery(9, false, true, false, false))
        assertFalse(ServerIdentity.shouldStartRecoveryDiscovery(9, true, false, false, false))
        assertFalse(ServerIdentity.shouldStartRecoveryDiscovery(9, true, true, true, false))
        assertFalse(ServerIdentity.shouldStartRecoveryDiscovery(9, true, true, false, true))
    }
}
