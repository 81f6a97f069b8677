/*
 * Records a camera switch outcome in session state while holding the session mutex: the new facing
 * on success, otherwise a failure status.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.applyCameraSwitchResult(front: Boolean?, error: String?) {
    mutex.withLock {
        when {
            front != null -> update {
                copy(
                    liveCameraFront = front
                )
            }
            // Both null leaves state unchanged.
            error != null -> update {
                copy(
                    publishStatus = UiText.get(R.string.vs_camera_switch_failed, error)
                )
            }
        }
    }
}
