/*
 * Watches attached USB devices that are video class at device level or in any interface, and
 * reports them through three callbacks: the current list, detachments and permission answers.
 * start registers a non-exported receiver for attach, detach and the package-specific permission
 * action, then publishes an initial list. stop unregisters it and forgets outstanding requests.
 * requestPermission and the receiver share the pending set, so only answers to this monitor's own
 * requests are reported.
 */
package pl.meldador.intercom.video

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Broadcasts without a device, or for non-video devices, are dropped. Attach has no branch because
 * the trailing refresh publishes it. pending.remove returns false for duplicate or unrequested
 * answers, so onPermission fires at most once per request.
 */
class UsbVideoMonitor(private val context: Context, private val onDevices: (List<UsbVideoDevice>) -> Unit, private val onDetached: (String) -> Unit, private val onPermission: (String, Boolean) -> Unit) : VideoUsbMonitor { private val manager = context.getSystemService(UsbManager::class.java); private val action = "${context.packageName}.USB_VIDEO_PERMISSION"; private val pending = ConcurrentHashMap.newKeySet<String>(); private var registered = false; private val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return; if (!device.isVideo()) return; when (intent.action) { UsbManager.ACTION_USB_DEVICE_DETACHED -> { pending.remove(device.deviceName); onDetached(device.deviceName) } action -> { if (pending.remove(device.deviceName)) onPermission(device.deviceName, manager.hasPermission(device)) } }
                // Odśwież listę, aby zaktualizować hasPermission po podłączeniu, odłączeniu lub zmianie uprawnień.
                refresh() } }
    /**
     * Interfaces are scanned as well because a device whose own class is not video can still
     * expose a video interface.
     */
    private fun UsbDevice.isVideo(): Boolean = deviceClass == UsbConstants.USB_CLASS_VIDEO || (0 until interfaceCount).any { getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }
    /**
     * The registered flag stops repeated start calls from registering the receiver twice.
     */
    override fun start() { if (registered) return; val filter = IntentFilter().apply { addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); addAction(action) }; ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); registered = true; refresh() }
    fun refresh() {
        // When productName is null, the label falls back to decimal vendor and product ids.
        // Permission is read fresh on every refresh.
        val list = manager.deviceList.values.filter { it.isVideo() }.map { UsbVideoDevice(it.deviceName, it.productName ?: "USB UVC ${it.vendorId}:${it.productId}", manager.hasPermission(it), usbVideoStableKey(it), it.vendorId, it.productId, it.manufacturerName, it.productName) }
        onDevices(list)
    }
    override fun requestPermission(deviceId: String) {
        // Unknown or non-video ids get an immediate false rather than no answer.
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceId && it.isVideo() } ?: return onPermission(deviceId, false)
        if (manager.hasPermission(device)) return onPermission(deviceId, true)
        pending.add(deviceId)
        // The device id as request code stops one device's PendingIntent from overwriting
        // another's under FLAG_UPDATE_CURRENT. Mutable, so the OS can add the device and the answer.
        val intent = PendingIntent.getBroadcast(context, device.deviceId, Intent(action).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // Dropping the pending entry before reporting false keeps a later broadcast for this
        // device from being reported twice.
        try { manager.requestPermission(device, intent) } catch (_: SecurityException) { pending.remove(deviceId); onPermission(deviceId, false) }
    }
    /**
     * After clear, answers that arrive for earlier requests are ignored.
     */
    override fun stop() { if (registered) context.unregisterReceiver(receiver); registered = false; pending.clear() }
}
