/*
 * Turns each AppState into a four-item list of remote talk, microphone, camera and capture status
 * and passes it to a downstream collector.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class RemoteStatusCollector(
    private val collector: FlowCollector<List<Any?>>,
) : FlowCollector<AppState> {
    override suspend fun emit(state: AppState) {
        // A list is emitted for every state, changed or not; the items carry no labels, so their
        // position is what identifies them.
        collector.emit(
            listOf(
                state.activeTalkChannels,
                state.remoteMicrophoneActive,
                state.remoteCameraActive,
                state.video.captureActive,
            )
        )
    }
}
