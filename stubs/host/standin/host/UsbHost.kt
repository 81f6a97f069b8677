// Stand-in for the OS's USB host side that Robolectric leaves to its caller: a UVC capture device attached and
// detached with the OS's broadcasts, and the user's answer to the app's permission request.
package standin.host

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

object UsbHost {
    /** An HDMI grabber: a device of the video class. */
    fun grabber(name: String = "/dev/bus/usb/001/002"): UsbDevice = UsbDevice.Builder(
        name, 0x534d, 0x2109, UsbConstants.USB_CLASS_VIDEO, 0, 0, "Grab Co", "HDMI Grabber", "1.0", arrayOf(), null,
        false, false, false, false, true,
    ).build(object : IUsbSerialReader.Stub() {
        // Returns the serial to any caller, while the OS returns it only to a package that has
        // permission for the device.
        override fun getSerial(packageName: String?) = "0001"
    })

    fun attach(app: Application, device: UsbDevice, permitted: Boolean = false) {
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach(app: Application, device: UsbDevice) {
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The user's answer in the OS's dialog: the app's request for [device] comes back with the device and [granted]. */
    fun answer(app: Application, device: UsbDevice, granted: Boolean) {
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        val request = Intent("${app.packageName}.USB_VIDEO_PERMISSION").setPackage(app.packageName)
        // No dialog appears: the app's pending request is looked up and fired at once with the
        // chosen answer.
        val pending = PendingIntent.getBroadcast(app, device.deviceId, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            ?: error("no permission request for ${device.deviceName}")
        pending.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
