/*
 * Wraps IntercomViewModel.loginWithAccessLink as a function value, passing a null link through
 * unchanged.
 */
package pl.meldador.intercom.ui

internal class AccessLinkLogin(private val receiver: IntercomViewModel) : (String?) -> Unit {
    override fun invoke(link: String?) = receiver.loginWithAccessLink(link)
}
