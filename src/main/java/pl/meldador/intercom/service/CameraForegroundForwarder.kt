/*
 * Boolean callback that passes a camera foreground flag straight to
 * IntercomService.setCameraForeground.
 */
package pl.meldador.intercom.service

internal class CameraForegroundForwarder(
    private val receiver: IntercomService,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.setCameraForeground(enabled)
}
