/*
 * Wraps IntercomViewModel.retryDiscovery as a no-argument function value with no extra logic.
 */
package pl.meldador.intercom.ui

internal class RetryDiscoveryAction(private val receiver: IntercomViewModel) : () -> Unit {
    override fun invoke() = receiver.retryDiscovery()
}
