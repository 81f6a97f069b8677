/*
 * Cold flow that maps AppState updates to remote status lists; each collect starts its own
 * collection of the upstream flow through a new RemoteStatusCollector.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class RemoteStatusFlow(
    private val flow: Flow<AppState>,
) : Flow<List<Any?>> {
    override suspend fun collect(collector: FlowCollector<List<Any?>>) {
        flow.collect(RemoteStatusCollector(collector))
    }
}
