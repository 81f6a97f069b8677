package pl.meldador.intercom.service

import kotlin.jvm.internal.Ref

internal class CommunicationFocusCollector(
    private val previousLocal: Ref.BooleanRef,
    private val previousRemote: Ref.BooleanRef,
    private val service: IntercomService,
) : kotlinx.coroutines.flow.FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (localActive, remoteActive) = value
        // Focus is taken when local or remote talk starts and given back once both have stopped.
        val communicationBegins = (localActive && !previousLocal.element) ||
            (remoteActive && !previousRemote.element)
        // Stored before acting, so the next emit compares against this value.
        previousLocal.element = localActive
        previousRemote.element = remoteActive
        // If one side is still talking and nothing started, focus stays unchanged.
        when {
            communicationBegins -> service.audioFocus.acquireCommunicationFocus()
            !localActive && !remoteActive -> service.audioFocus.releaseCommunicationFocus()
        }
    }
}
