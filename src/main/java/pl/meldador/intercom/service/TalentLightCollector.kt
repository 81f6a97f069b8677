/*
 * Sets the torch's talent light from each emitted flag.
 */
package pl.meldador.intercom.service

internal class TalentLightCollector(
    private val service: IntercomService,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Exceptions are swallowed, so a torch failure never ends collection.
        runCatching { service.torchController.setTalentLight(value) }
    }
}
