/*
 * Wraps IntercomViewModel.startDiscovery as a no-argument function value with no extra logic.
 */
package pl.meldador.intercom.ui

internal class StartDiscoveryAction(private val receiver: IntercomViewModel) : () -> Unit {
    override fun invoke() = receiver.startDiscovery()
}
