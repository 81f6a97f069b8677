/*
 * Stops the session with a camera-lost message, but only if no newer capture generation has
 * started since the failure.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.stopAfterCameraLost(generation: Long, error: String) {
    mutex.withLock {
        if (generation == captureGeneration.get()) {
            stopLocked(UiText.get(R.string.vs_camera_lost, error))
        }
    }
}
