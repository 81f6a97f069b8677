/*
 * Applies a USB permission result under the session mutex. A grant marks the matching observed
 * device permitted, and the status text depends on the grant and on whether a USB recovery is
 * armed.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.applyUsbGrant(granted: Boolean, id: String) = mutex.withLock {
    if (granted) observedUsbDevices = observedUsbDevices.map { if (it.id == id) it.copy(permitted = true) else it }
    update {
        copy(
            usbDevices = observedUsbDevices,
            usbStatus = when {
                granted && usbRecovery != null -> UiText.get(R.string.vs_usb_granted_resuming)
                granted -> UiText.get(R.string.vs_usb_granted_ready)
                usbRecovery != null -> UiText.get(R.string.vs_usb_reconnect_needs_permission)
                else -> UiText.get(R.string.vs_usb_not_granted)
            },
        )
    }
    // Runs after the device is marked permitted, so the resume check sees the grant and can
    // restart the armed capture.
    if (granted) resumeUsbIfPossibleLocked()
}
