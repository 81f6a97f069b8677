/*
 * Wraps IntercomViewModel.updatePassword as a function value, forwarding each new password text.
 */
package pl.meldador.intercom.ui

internal class PasswordUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.updatePassword(value)
}
