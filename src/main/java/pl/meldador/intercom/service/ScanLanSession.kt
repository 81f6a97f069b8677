/*
 * Runs one LAN discovery pass. It starts discovery and waits up to eight seconds for a
 * non-Searching state. It then publishes the preferred found server, or NotFound, as the runtime's
 * lanRescan state.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.withTimeoutOrNull
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.model.LanRescanState
import pl.meldador.intercom.network.LanDiscovery
import pl.meldador.intercom.runtime.IntercomRuntime

internal suspend fun IntercomService.scanLanSession(discovery: LanDiscovery) {
    discovery.start()
    try {
        // The timeout result is discarded; a state still Searching gives no servers and so
        // NotFound below.
        withTimeoutOrNull(8_000) { scanLanFirstState(discovery) }

        val servers = (discovery.state.value as? DiscoveryState.Found)?.servers
        val found = servers?.let { LanDiscovery.pickPreferredServer(it, store.loadPreferredServerId()) }
        val state = found?.let {
            LanRescanState.Found(serverId = it.serverId, host = it.host, port = it.port, displayName = it.displayName)
        } ?: LanRescanState.NotFound

        IntercomRuntime.update { it.copy(lanRescan = state) }
    } finally {
        // The finally block stops discovery even when waiting is cancelled or a step throws.
        discovery.stop()
    }
}
