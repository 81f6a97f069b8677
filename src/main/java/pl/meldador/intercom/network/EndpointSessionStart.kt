package pl.meldador.intercom.network

import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole

/**
 * Persisted preference plus the endpoint role proven by a successful
 * authenticated connection for this service session.
 */
data class EndpointSessionStart(
    val role: EndpointRole,
    val preference: EndpointPreference,
)
