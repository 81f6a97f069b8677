package pl.meldador.intercom.service

import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.AppState

internal class RemoteStatusCollector<T>(
    private val collector: FlowCollector<List<Any?>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: emitting anything but AppState throws ClassCastException.
        val state = value as AppState
        // Equal values in these four fields always give equal lists.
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
