package pl.meldador.intercom.service

import kotlinx.coroutines.flow.first
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.network.LanDiscovery

// Czeka na pierwszy stan, dla którego obsłużono kandydatów o docelowym identyfikatorze serwera.
        internal suspend fun IntercomService.identityDiscoveryLookup(discovery: LanDiscovery, targetServerId: String): DiscoveryState =
            discovery.state.first { state -> identityCandidatesLookup(state, targetServerId) }
