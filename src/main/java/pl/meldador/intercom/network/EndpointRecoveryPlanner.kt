/*
 * Chooses a recovery action from LAN route availability, the active role and whether the session
 * is operational or still connecting, with no side effects.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.EndpointRole

/** Returns whether an endpoint transition is required during the current attempt. */
object EndpointRecoveryPlanner {
    fun plan(
        lanRouteAvailable: Boolean,
        activeRole: EndpointRole,
        sessionOperational: Boolean,
        connecting: Boolean,
    ): EndpointRecoveryDecision {
        if (!lanRouteAvailable) {
            // Without a LAN route, a secondary session that works or is connecting stays put;
            // anything else, including any primary session, reconnects over the internet.
            return if (activeRole == EndpointRole.SECONDARY && (sessionOperational || connecting)) {
                EndpointRecoveryDecision.KEEP_CURRENT
            } else {
                EndpointRecoveryDecision.RECONNECT_INTERNET
            }
        }
        return when {
            activeRole == EndpointRole.SECONDARY && sessionOperational ->
                EndpointRecoveryDecision.PROBE_LAN_WHILE_CONNECTED
            activeRole == EndpointRole.PRIMARY && (sessionOperational || connecting) ->
                EndpointRecoveryDecision.KEEP_CURRENT
            else -> EndpointRecoveryDecision.RECONNECT_LAN
        }
    }
}
