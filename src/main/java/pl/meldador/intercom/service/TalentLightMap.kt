/*
 * Maps app states to the torch decision; every collect subscribes to upstream again.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class TalentLightMap(
    private val upstream: Flow<AppState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TalentLightMapCollector(collector))
    }
}
