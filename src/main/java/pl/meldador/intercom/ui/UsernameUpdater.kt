/*
 * Wraps IntercomViewModel.updateUsername as a function value, forwarding each new username text.
 */
package pl.meldador.intercom.ui

internal class UsernameUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.updateUsername(value)
}
