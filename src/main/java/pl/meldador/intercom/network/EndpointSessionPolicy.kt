/*
 * Picks the starting role and preference for a session. A role proven by auth wins, and a forced
 * preference that contradicts it drops to AUTO. Without such a role, FORCE_NET selects the
 * secondary when one is configured.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole

/** Pure startup policy for endpoint preference and the role proven by auth. */
object EndpointSessionPolicy {
    fun start(
        savedPreference: EndpointPreference,
        hasSecondary: Boolean,
        authenticatedRole: EndpointRole?,
    ): EndpointSessionStart {
        if (authenticatedRole != null) {
            // An authenticated secondary with no secondary configured falls back to primary.
            val role = authenticatedRole.takeIf { it != EndpointRole.SECONDARY || hasSecondary }
                ?: EndpointRole.PRIMARY
            val preference = when {
                savedPreference == EndpointPreference.FORCE_NET && role == EndpointRole.PRIMARY ->
                    EndpointPreference.AUTO
                savedPreference == EndpointPreference.FORCE_LAN && role == EndpointRole.SECONDARY ->
                    EndpointPreference.AUTO
                else -> savedPreference
            }
            return EndpointSessionStart(role, preference)
        }
        // FORCE_NET without a secondary starts on primary but keeps the saved preference.
        val role = if (savedPreference == EndpointPreference.FORCE_NET && hasSecondary) {
            EndpointRole.SECONDARY
        } else {
            EndpointRole.PRIMARY
        }
        return EndpointSessionStart(role, savedPreference)
    }
}
