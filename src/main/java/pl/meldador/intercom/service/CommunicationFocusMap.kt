/*
 * Turns each app state into a pair of flags: local talk active, remote talk active.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class CommunicationFocusMap(
    private val upstream: Flow<AppState>,
) : Flow<Pair<Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) {
        // Each collect starts its own upstream collection, and nothing is shared between
        // collectors.
        upstream.collect(CommunicationFocusMapCollector(collector))
    }
}
