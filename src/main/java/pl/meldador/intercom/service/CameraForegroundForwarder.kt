package pl.meldador.intercom.service

/**
 * Passes the camera foreground flag straight to setCameraForeground on the service.
 */
internal class CameraForegroundForwarder(
    private val receiver: IntercomService,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = receiver.setCameraForeground(p1)
}
