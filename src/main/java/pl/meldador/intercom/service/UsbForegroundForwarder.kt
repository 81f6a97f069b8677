/*
 * Boolean callback that passes a USB foreground flag straight to IntercomService.setUsbForeground.
 */
package pl.meldador.intercom.service

internal class UsbForegroundForwarder(
    private val receiver: IntercomService,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.setUsbForeground(enabled)
}
