/*
 * Wraps IntercomViewModel.selectDiscoveredServer as a function value, forwarding each chosen
 * DiscoveredServer unchanged.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.model.DiscoveredServer

internal class DiscoveredServerSelector(private val receiver: IntercomViewModel) : (DiscoveredServer) -> Unit {
    override fun invoke(server: DiscoveredServer) = receiver.selectDiscoveredServer(server)
}
