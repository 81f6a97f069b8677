package pl.meldador.intercom.service

import kotlinx.coroutines.CoroutineScope

internal class TalentLightCollector(
    private val scope: CoroutineScope,
    private val service: IntercomService,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        value.let {
            // Torch failures are swallowed so one error does not stop collection.
            runCatching { service.torchController.setTalentLight(it) }
        }
    }
}
