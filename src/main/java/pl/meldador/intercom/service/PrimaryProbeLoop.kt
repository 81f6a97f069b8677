/*
 * Polls the primary endpoint while the session is active and on the secondary. Each wait depends
 * on whether the session is operational. The primary counts as accepted when its discovery info
 * answers with the session's server id, or with any id if none is known, or when tryAdvertisedLan
 * switches. The policy gets every result, and failback is evaluated once the primary is stable.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.network.PrimaryProbeSchedule

internal class PrimaryProbeLoop(
    private val immediate: Boolean,
    private val service: IntercomService,
) {
    suspend fun run(scope: CoroutineScope) {
        val schedule = PrimaryProbeSchedule(immediate)
        while (scope.isActive && service.active && service.endpointPolicy.role == EndpointRole.SECONDARY) {
            delay(schedule.nextDelayMs(service.sessionOperationalNow()))
            val server = service.session?.server
            val owner = service.session?.serverId
            // Bez serwera lub po zmianie roli sonda kończy pracę.
            if (service.endpointPolicy.role != EndpointRole.SECONDARY || server == null) return
            // A failed discovery request counts as not accepted.
            val primaryAccepted = runCatching {
                service.auth.discoveryInfo(server)?.let { info ->
                    owner == null || info.serverId == owner
                } ?: false
            }.getOrDefault(false) || service.tryAdvertisedLan()
            if (!primaryAccepted) {
                // Looks for the server by identity on the LAN.
                service.maybeDiscoverWhileSecondary(false)
            }
            schedule.onProbeCompleted()
            service.endpointPolicy.onPrimaryProbeResult(primaryAccepted)
            if (service.endpointPolicy.isPrimaryStableEnoughForFailback()) {
                service.evaluateFailbackReadiness()
            }
        }
    }
}
