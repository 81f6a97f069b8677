package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

// Maps each app state to its logged-in flag.
internal class LoggedInFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<AppState> {
    /**
     * There is no deduplication, so repeated equal flags are emitted again.
     */
    override suspend fun emit(value: AppState) = collector.emit(value.loggedIn)
}
