package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the remembered credential state whenever the user is logged out. */
internal class RememberedCredentialCollector(
    private val viewModel: IntercomViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Logged-in values are ignored. Only false triggers a refresh.
        if (value) return
        viewModel.refreshRememberedCredentialState()
    }
}
