/*
 * Refreshes the session's USB device list under its mutex, recomputes whether the configured
 * capture source is present, and then tries to resume USB capture.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

internal suspend fun VideoSession.applyUsbDevices(devices: List<UsbVideoDevice>) {
    mutex.withLock {
        observedUsbDevices = devices
        // Forgets attempt marks for ids no longer attached.
        usbAutoPermissionAttempted.retainAll(devices.map { it.id }.toSet())
        update {
            // A non-USB source is always available; a USB source needs its stored device attached
            val sourceAvailable = publishSettings.sourceType != "usb_capture" || {
                val storedKey = publishSettings.usbDeviceKey
                when {
                    // A stored key takes precedence over the device id; with neither, any attached
                    // device counts.
                    storedKey != null -> devices.any { it.stableKey == storedKey }
                    publishSettings.deviceId != null -> devices.any { it.id == publishSettings.deviceId }
                    else -> devices.isNotEmpty()
                }
            }()
            copy(
                usbDevices = devices,
                sourceUnavailable = sourceUnavailable && !sourceAvailable,
                usbStatus = if (!sourceUnavailable || !sourceAvailable) usbStatus
                else UiText.get(R.string.vs_usb_source_available)
            )
        }
        resumeUsbIfPossibleLocked()
    }
}
