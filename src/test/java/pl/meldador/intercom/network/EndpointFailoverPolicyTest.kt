/*
 * Drives EndpointFailoverPolicy through failure counting, probe-based failback and auth-rejection
 * handling. The policy takes a lambda that reports whether a secondary exists and exposes role,
 * preferSecondary and shouldFailback, so each test feeds events in a fixed order and checks the
 * decision after each one.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointRole.PRIMARY
import pl.meldador.intercom.model.EndpointRole.SECONDARY

@RunWith(RobolectricTestRunner::class)
class EndpointFailoverPolicyTest {
    @Test
    fun switchesToSecondaryOnThirdConsecutiveNonAuthFailure() {
        var hasSecondary = false
        val policy = EndpointFailoverPolicy({ hasSecondary })
        // With no secondary, failures never return true; the fourth, after a secondary appears,
        // still returns false.
        repeat(3) { assertFalse(policy.onConnectFailure(false)) }
        hasSecondary = true
        assertFalse(policy.onConnectFailure(false))
        // Failures flagged true, the auth kind by the test name, return false.
        repeat(2) { assertFalse(policy.onConnectFailure(true)) }
        // onConnectSuccess starts a fresh run: two non-auth failures return false, the third
        // returns true and role becomes SECONDARY.
        policy.onConnectSuccess()
        repeat(2) { assertFalse(policy.onConnectFailure(false)) }
        assertTrue(policy.onConnectFailure(false))
        assertEquals(SECONDARY, policy.role)
        // Once on SECONDARY, further failures return false.
        assertFalse(policy.onConnectFailure(false))
    }

    @Test
    fun failbackNeedsTwoReachableProbesInARowAfterSwitchAndIdleAudio() {
        val policy = EndpointFailoverPolicy({ true })
        // Reachable probes before the switch to secondary don't count towards failback.
        repeat(2) { policy.onPrimaryProbeResult(true) }
        assertFalse(policy.shouldFailback(false))
        assertTrue(policy.preferSecondary())
        assertFalse(policy.shouldFailback(false))
        // The false in the middle breaks the run, so only the final true and the next probe make
        // two in a row.
        listOf(true, false, true).forEach(policy::onPrimaryProbeResult)
        assertFalse(policy.shouldFailback(false))
        policy.onPrimaryProbeResult(true)
        // With the argument true, shouldFailback stays false despite two reachable probes; with
        // false it returns true.
        assertFalse(policy.shouldFailback(true))
        assertTrue(policy.shouldFailback(false))
    }

    @Test
    fun authRejectionClearsAtIssuerAndOtherwiseMovesToIssuer() {
        val policy = EndpointFailoverPolicy({ true })
        // The one-argument call on the starting role gives CLEAR_SESSION; naming SECONDARY as the
        // second argument gives RETRY_SECONDARY and moves role there, and a later SECONDARY
        // rejection moves it back to PRIMARY.
        assertEquals(AuthRejectionAction.CLEAR_SESSION, policy.onAuthRejected(PRIMARY))
        assertEquals(AuthRejectionAction.RETRY_SECONDARY, policy.onAuthRejected(PRIMARY, SECONDARY))
        assertEquals(SECONDARY, policy.role)
        assertEquals(AuthRejectionAction.RETRY_PRIMARY, policy.onAuthRejected(SECONDARY))
        assertEquals(PRIMARY, policy.role)
    }
}
