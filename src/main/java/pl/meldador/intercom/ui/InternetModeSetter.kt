/*
 * Wraps IntercomViewModel.setInternetMode as a function value, forwarding each InternetMode
 * unchanged.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.model.InternetMode

internal class InternetModeSetter(private val receiver: IntercomViewModel) : (InternetMode) -> Unit {
    override fun invoke(mode: InternetMode) = receiver.setInternetMode(mode)
}
