package pl.meldador.intercom.service

import kotlinx.coroutines.flow.first
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.network.LanDiscovery

/**
 * Suspends until discovery leaves Searching and returns the first non-Searching state.
 */
internal suspend fun scanLanFirstState(discovery: LanDiscovery): DiscoveryState = discovery.state
    .first { state -> state !is DiscoveryState.Searching }
