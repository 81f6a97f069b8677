/*
 * Wraps IntercomViewModel.updatePort as a function value; the port arrives as raw text.
 */
package pl.meldador.intercom.ui

internal class PortUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.updatePort(value)
}
