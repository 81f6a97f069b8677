package pl.meldador.intercom.service

import pl.meldador.intercom.network.DefaultNetworkChangeAction

/**
 * Passes the change reason; the service chooses the returned action.
 */
internal class HandleDefaultNetworkChangedFunction(
    private val service: IntercomService,
) : (String) -> DefaultNetworkChangeAction {
    override fun invoke(reason: String): DefaultNetworkChangeAction =
        service.handleDefaultNetworkChanged(reason)
}
