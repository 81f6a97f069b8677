/*
 * Wraps IntercomViewModel.useOrganizationCode as a no-argument function value with no extra logic.
 */
package pl.meldador.intercom.ui

internal class UseOrganizationCodeAction(private val receiver: IntercomViewModel) : () -> Unit {
    override fun invoke() = receiver.useOrganizationCode()
}
