package pl.meldador.intercom.service

import pl.meldador.intercom.network.DefaultNetworkChangeAction

/**
 * Passes the new default network id; the service chooses the returned action.
 */
internal class HandleDefaultNetworkChangedFunction(
    private val service: IntercomService,
) : Function1<String, DefaultNetworkChangeAction> {
    override fun invoke(networkId: String): DefaultNetworkChangeAction =
        service.handleDefaultNetworkChanged(networkId)
}
