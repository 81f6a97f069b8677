/*
 * Ignores reports from a stale capture generation; otherwise arms USB recovery for the request's
 * device, then stops publishing with a lost-capture message.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.stopAfterCaptureLost(
    generation: Long,
    request: VideoPublishRequest,
    error: String
) {
    mutex.withLock {
        if (generation != captureGeneration.get()) return
        armUsbRecoveryLocked(request, request.deviceId, "capture_lost")
        stopLocked(UiText.get(R.string.vs_usb_uvc_lost, error))
    }
}
