package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.DiscoveryState

/** Stores each discovery state in the login UI state and applies the discovery policy. */
internal class DiscoveryStateCollector(
    private val viewModel: IntercomViewModel,
) : FlowCollector<DiscoveryState> {
    override suspend fun emit(value: DiscoveryState) {
        // Stored before the policy runs, so anything that reads loginMutable during
        // applyDiscoveryPolicy sees this value.
        viewModel.loginMutable.value = viewModel.loginMutable.value.copy(discoveryState = value)
        viewModel.applyDiscoveryPolicy(value)
    }
}
