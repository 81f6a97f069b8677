/*
 * Wraps IntercomViewModel.setConnectionMode as a function value, forwarding each ConnectionMode
 * unchanged.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.model.ConnectionMode

internal class ConnectionModeSetter(private val receiver: IntercomViewModel) : (ConnectionMode) -> Unit {
    override fun invoke(mode: ConnectionMode) = receiver.setConnectionMode(mode)
}
