/*
 * Wraps IntercomViewModel.stopDiscovery as a no-argument function value with no extra logic.
 */
package pl.meldador.intercom.ui

internal class StopDiscoveryAction(private val receiver: IntercomViewModel) : () -> Unit {
    override fun invoke() = receiver.stopDiscovery()
}
