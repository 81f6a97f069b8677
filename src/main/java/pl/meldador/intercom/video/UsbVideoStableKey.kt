/*
 * Builds a key from vendor and product ids as four-digit hex plus trimmed, lowercased names. For
 * example, vendor 1133 and product 2085 with no names give "046d:0825||".
 */
@file:JvmName("UsbVideoMonitorKt")

package pl.meldador.intercom.video

import android.hardware.usb.UsbDevice
import java.util.Locale

// Stabilny klucz: VID:PID (hex) + producent + produkt (przycięte, małe litery).
fun usbVideoStableKey(device: UsbDevice): String {
    fun clean(value: String?): String = value?.trim()?.lowercase(Locale.ROOT) ?: ""
    return String.format(
        Locale.US,
        "%04x:%04x|%s|%s",
        device.vendorId,
        device.productId,
        clean(device.manufacturerName),
        clean(device.productName),
    )
}
