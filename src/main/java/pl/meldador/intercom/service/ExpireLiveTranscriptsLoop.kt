/*
 * Runs until its scope ends, pruning expired live transcripts from the shared runtime state once a
 * second.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pl.meldador.intercom.model.LIVE_TRANSCRIPT_TTL_MS
import pl.meldador.intercom.model.expireLiveTranscripts
import pl.meldador.intercom.runtime.IntercomRuntime

// Once a second, drops live transcripts older than 8 seconds from the app state.
internal suspend fun expireLiveTranscriptsLoop(scope: CoroutineScope) {
    // isActive is checked before each wait, so the first pruning happens one second after the loop
    // starts.
    while (scope.isActive) {
        delay(1000L)
        // One timestamp per pass, so every transcript is aged against the same instant.
        val evaluatedAt = System.currentTimeMillis()
        IntercomRuntime.update { state ->
            val remainingTranscripts = expireLiveTranscripts(
                state.liveTranscripts,
                evaluatedAt,
                LIVE_TRANSCRIPT_TTL_MS,
            )
            // When nothing expired, the old state is returned as is, so no new copy is made.
            if (remainingTranscripts === state.liveTranscripts || remainingTranscripts == state.liveTranscripts) {
                state
            } else {
                state.copy(liveTranscripts = remainingTranscripts)
            }
        }
    }
}
