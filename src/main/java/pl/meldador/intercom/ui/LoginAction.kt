/*
 * Wraps IntercomViewModel.login as a no-argument function value with no extra logic.
 */
package pl.meldador.intercom.ui

internal class LoginAction(private val receiver: IntercomViewModel) : () -> Unit {
    override fun invoke() = receiver.login()
}
