package pl.meldador.intercom.service

internal class CommunicationFocusCollector(
    private val service: IntercomService,
) : kotlinx.coroutines.flow.FlowCollector<Pair<Boolean, Boolean>> {
    private var previousLocal = false
    private var previousRemote = false

    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (localActive, remoteActive) = value
        // Focus is taken when local or remote talk starts and given back once both have stopped.
        val communicationBegins = (localActive && !previousLocal) ||
            (remoteActive && !previousRemote)
        // Stored before acting, so the next emit compares against this value.
        previousLocal = localActive
        previousRemote = remoteActive
        // If one side is still talking and nothing started, focus stays unchanged.
        when {
            communicationBegins -> service.audioFocus.acquireCommunicationFocus()
            !localActive && !remoteActive -> service.audioFocus.releaseCommunicationFocus()
        }
    }
}
