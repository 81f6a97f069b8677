/*
 * Passes the servers of a Found discovery state to handleIdentityCandidates; any other state
 * yields false.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.model.DiscoveryState

internal suspend fun IntercomService.identityCandidatesLookup(
        state: DiscoveryState,
        targetServerId: String,
    ): Boolean {
        val servers = (state as? DiscoveryState.Found)?.servers ?: return false
        return handleIdentityCandidates(targetServerId, servers)
    }
