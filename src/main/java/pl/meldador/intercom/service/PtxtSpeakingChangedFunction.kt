/*
 * Passes each speaking change to the service's onPtxtSpeakingChanged as a callback.
 */
package pl.meldador.intercom.service

internal class PtxtSpeakingChangedFunction(
    private val service: IntercomService,
) : (Boolean) -> Unit {
    override fun invoke(speaking: Boolean) = service.onPtxtSpeakingChanged(speaking)
}
