/*
 * Exposes the service's talkActiveNow check as a no-argument callback.
 */
package pl.meldador.intercom.service

internal class TalkActiveNowFunction(
    private val service: IntercomService,
) : Function0<Boolean> {
    override fun invoke(): Boolean = service.talkActiveNow()
}
