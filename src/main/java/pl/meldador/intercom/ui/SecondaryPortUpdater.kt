/*
 * Wraps IntercomViewModel.updateSecondaryPort as a function value; the port arrives as raw text.
 */
package pl.meldador.intercom.ui

internal class SecondaryPortUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.updateSecondaryPort(value)
}
