/*
 * Checks EndpointSessionPolicy.start, which takes the stored EndpointPreference, whether a
 * secondary exists and a role that may be null, and returns the starting role with the preference
 * to use.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointPreference.AUTO
import pl.meldador.intercom.model.EndpointPreference.FORCE_LAN
import pl.meldador.intercom.model.EndpointPreference.FORCE_NET
import pl.meldador.intercom.model.EndpointRole.PRIMARY
import pl.meldador.intercom.model.EndpointRole.SECONDARY

@RunWith(RobolectricTestRunner::class)
class EndpointSessionPolicyTest {
    @Test
    fun provenRoleWinsAndRelaxesContradictingForcedPreference() {
        // A given role wins when it is usable: with no secondary, SECONDARY gives way to PRIMARY
        // and FORCE_NET relaxes to AUTO; FORCE_LAN against SECONDARY also relaxes to AUTO, while
        // preferences that agree with the role are kept.
        assertEquals(EndpointSessionStart(PRIMARY, AUTO), EndpointSessionPolicy.start(FORCE_NET, false, SECONDARY))
        assertEquals(EndpointSessionStart(SECONDARY, AUTO), EndpointSessionPolicy.start(FORCE_LAN, true, SECONDARY))
        assertEquals(EndpointSessionStart(SECONDARY, FORCE_NET), EndpointSessionPolicy.start(FORCE_NET, true, SECONDARY))
        assertEquals(EndpointSessionStart(PRIMARY, FORCE_LAN), EndpointSessionPolicy.start(FORCE_LAN, true, PRIMARY))
    }

    @Test
    fun withoutAuthOnlyForceNetWithSecondaryStartsOnSecondary() {
        // With a null role, only FORCE_NET plus an existing secondary starts on SECONDARY; the
        // other cases start on PRIMARY with the preference unchanged.
        assertEquals(EndpointSessionStart(SECONDARY, FORCE_NET), EndpointSessionPolicy.start(FORCE_NET, true, null))
        assertEquals(EndpointSessionStart(PRIMARY, FORCE_NET), EndpointSessionPolicy.start(FORCE_NET, false, null))
        assertEquals(EndpointSessionStart(PRIMARY, AUTO), EndpointSessionPolicy.start(AUTO, true, null))
    }
}
