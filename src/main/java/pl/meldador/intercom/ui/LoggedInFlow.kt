/*
 * Maps a flow of app states to a flow of logged-in flags, wrapping the downstream collector on
 * each collection.
 */
package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class LoggedInFlow(private val source: Flow<AppState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LoggedInFlowCollector(collector))
    }
}
