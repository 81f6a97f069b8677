/*
 * For each app state, emits TallyState.shouldTorch's result from its talent-light and tally
 * fields.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.model.TallyState

internal class TalentLightMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<pl.meldador.intercom.model.AppState> {
    override suspend fun emit(value: pl.meldador.intercom.model.AppState) {
        downstream.emit(TallyState.shouldTorch(value.talentLight, value.tallyState))
    }
}
