/*
 * Turns one app state into the (local, remote) talk pair used for communication focus.
 */
package pl.meldador.intercom.service

internal class CommunicationFocusMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Pair<Boolean, Boolean>>,
) : kotlinx.coroutines.flow.FlowCollector<pl.meldador.intercom.model.AppState> {
    override suspend fun emit(value: pl.meldador.intercom.model.AppState) {
        // Local is true if any talk channel is active. Remote is true if any channel has a talker.
        // Empty collections give false.
        downstream.emit(
            value.activeTalkChannels.isNotEmpty() to
                value.remoteTalkersByChannel.values.any { it.isNotEmpty() },
        )
    }
}
