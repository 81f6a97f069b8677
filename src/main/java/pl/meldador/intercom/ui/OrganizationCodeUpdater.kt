/*
 * Wraps IntercomViewModel.updateOrganizationCode as a function value, forwarding each new code
 * text.
 */
package pl.meldador.intercom.ui

internal class OrganizationCodeUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.updateOrganizationCode(value)
}
