/*
 * Handles a USB device detaching under the session mutex: if it fed the published video, recovery
 * is armed and publishing stops; the status then reports whether resumption is expected.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.handleUsbDetached(id: String) {
    mutex.withLock {
        // Clears this device's automatic-permission attempt mark.
        usbAutoPermissionAttempted.remove(id)
        val shouldStop = detachedPublishedVideo(id, request)
        if (shouldStop) {
            armUsbRecoveryLocked(request!!, id, "detach")
            stopLocked(UiText.get(R.string.vs_usb_detached_waiting))
        }
        update {
            copy(
                usbStatus = if (usbRecovery != null) {
                    UiText.get(R.string.vs_usb_detached_will_resume)
                } else {
                    UiText.get(R.string.vs_usb_detached)
                }
            )
        }
    }
}
