/*
 * Drives one USB video camera through the serenegiant UVC library on its own handler thread. start
 * registers a USB monitor and asks for permission. The open callback runs on that thread: it
 * probes the supported sizes, picks a mode, publishes the capabilities and starts a preview whose
 * frames go to onFrame. Detach, denied access, open errors and setup exceptions all end in onLost.
 * The stopped flag is shared between the callbacks and stop, and it silences every callback once
 * stop has begun; stop then closes the camera on the worker thread before destroying the monitor
 * and quitting the thread.
 */
package pl.meldador.intercom.video

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.HandlerThread
import com.serenegiant.opengl.renderer.RendererHolder
import com.serenegiant.usb.Size
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.serenegiant.utils.UVCUtils
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import pl.meldador.intercom.R
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.UiText

@SuppressLint("StaticFieldLeak")
internal class UvcAndroidBackend(
    context: Context,
    private val onCapabilities: (List<UvcCaptureMode>, UvcCaptureMode) -> Unit,
    private val onFrame: (ByteBuffer, UvcCaptureMode, Long) -> Unit,
    private val onLost: (String) -> Unit,
) {
    private val appContext = context.applicationContext
    /**
     * The worker thread starts at construction and receives the monitor callbacks and camera
     * setup; stopped is never reset, so after stop the instance ignores every device callback.
     */
    private val worker = HandlerThread("aja-video-usb").also { it.start() }
    private val handler = Handler(worker.looper)
    private val stopped = AtomicBoolean(false)
    /**
     * compareAndSet on this flag lets exactly one frame write the first-frame log event.
     */
    private val firstFrame = AtomicBoolean(false)
    private var monitor: USBMonitor? = null
    private var camera: UVCCamera? = null
    private var renderer: RendererHolder? = null
    private var selected: UvcCaptureMode? = null

    /**
     * Every listener callback compares deviceName with the given device, so events from other USB
     * devices are ignored.
     */
    fun start(device: UsbDevice) {
        UVCUtils.init(appContext)
        AjaLog.event("VIDEO", "VIDEO_USB_ATTACHED", usbTransport(device))
        val listener = object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(attached: UsbDevice) = Unit

            override fun onDeviceOpen(opened: UsbDevice, control: USBMonitor.UsbControlBlock, createNew: Boolean) {
                if (opened.deviceName == device.deviceName && !stopped.get()) {
                    AjaLog.event("VIDEO", "VIDEO_USB_PERMISSION_GRANTED", usbLabel(opened))
                    openCamera(opened, control)
                }
            }

            override fun onDeviceClose(closed: UsbDevice, control: USBMonitor.UsbControlBlock) = Unit

            override fun onDetach(detached: UsbDevice) {
                if (detached.deviceName == device.deviceName && !stopped.get()) {
                    AjaLog.event("VIDEO", "VIDEO_USB_DETACHED", usbLabel(detached))
                    onLost(UiText.get(R.string.vs_usb_detached))
                }
            }

            override fun onCancel(cancelled: UsbDevice) {
                if (cancelled.deviceName == device.deviceName && !stopped.get()) {
                    fail(UiText.get(R.string.vc_usb_access_denied))
                }
            }

            override fun onError(failed: UsbDevice, error: USBMonitor.USBException) {
                if (failed.deviceName == device.deviceName && !stopped.get()) {
                    fail(error.message ?: UiText.get(R.string.vc_usb_open_error))
                }
            }
        }
        // The monitor gets the worker handler, so onDeviceOpen and thus openCamera run on the
        // worker; the monitor is stored so stop can destroy it.
        USBMonitor(appContext, listener, handler).also {
            monitor = it
            it.register()
            AjaLog.event("VIDEO", "VIDEO_USB_PERMISSION_REQUEST", usbLabel(device))
            it.requestPermission(device)
        }
    }

    private fun openCamera(device: UsbDevice, control: USBMonitor.UsbControlBlock) {
        runCatching {
            val uvc = UVCCamera(null)
            // The camera is stored before open so that stop can destroy it even if open or a later
            // setup step throws.
            camera = uvc
            val opened = uvc.open(control)
            // A nonzero result becomes an exception, which the onFailure below reports through
            // fail.
            check(opened == 0) { UiText.get(R.string.vc_libuvc_open_failed) }
            AjaLog.event("VIDEO", "VIDEO_USB_OPEN", usbLabel(device))
            val sizes = uvc.getSupportedSizeList().orEmpty()
            // Each Size yields one mode per positive fps, and distinct drops repeats across
            // descriptors; for example, two 640x480 MJPEG sizes that both list 30 fps give one
            // mode.
            val capabilities = sizes.flatMap { it.captureModes() }.distinct()
            val targetMode = selectUvcCaptureMode(capabilities)
                ?: throw IllegalStateException(UiText.get(R.string.vc_uvc_no_mode))
            // The chosen mode is matched back to the first descriptor with the same size and
            // format and an fps found either in fpsList or in fps, because setPreviewSize is built
            // from that descriptor's type.
            val size = sizes.firstOrNull {
                it.width == targetMode.width &&
                    it.height == targetMode.height &&
                    it.type.sizeType() == targetMode.format &&
                    (it.fpsList.orEmpty() + listOf(it.fps)).contains(targetMode.fps)
            } ?: throw IllegalStateException(UiText.get(R.string.vc_uvc_mode_gone))
            // selected is set before the frame callback is installed, so the callback's null check
            // passes for every frame.
            selected = targetMode
            logCapabilities(device, capabilities)
            onCapabilities(capabilities, targetMode)
            uvc.setPreviewSize(
                Size(size.type, targetMode.width, targetMode.height, targetMode.fps, arrayListOf(targetMode.fps)),
            )
            // The RendererHolder supplies the preview surface and is kept so that stop can release
            // it.
            uvc.setPreviewDisplay(
                RendererHolder(targetMode.width, targetMode.height, null).also { renderer = it }.getPrimarySurface(),
            )
            uvc.setFrameCallback({ frame ->
                if (!stopped.get()) {
                    // Each frame is passed on with the selected mode and a monotonic nanoTime
                    // timestamp taken when it arrives.
                    selected?.let {
                        if (firstFrame.compareAndSet(false, true)) {
                            AjaLog.event("VIDEO", "VIDEO_USB_FIRST_FRAME", "${it.format} ${it.width}x${it.height}@${it.fps}")
                        }
                        onFrame(frame, it, System.nanoTime())
                    }
                }
            }, 2) // library pixel-format code for the frame callback
            uvc.startPreview()
            AjaLog.event("VIDEO", "VIDEO_USB_STREAM_CONFIG", "${targetMode.format} ${targetMode.width}x${targetMode.height}@${targetMode.fps}")
            AjaLog.event("VIDEO", "VIDEO_USB_CAPTURE_STARTED")
        }.onFailure { failure -> fail(failure.message ?: failure::class.java.simpleName) }
    }

    /**
     * The logged message is cut to 240 characters, but onLost receives the full text.
     */
    private fun fail(message: String) {
        AjaLog.event("VIDEO", "VIDEO_USB_ERROR", message.take(240))
        onLost(message)
    }

    @Throws(InterruptedException::class)
    fun stop() {
        // compareAndSet makes stop idempotent, so a second call returns at once.
        if (!stopped.compareAndSet(false, true)) return
        fun closeCamera() {
            // Each teardown step is wrapped on its own so that a failing step does not skip the
            // rest; the frame callback is cleared first so that no frame is delivered during
            // shutdown.
            runCatching { camera?.setFrameCallback(null, 0) }
            runCatching { camera?.stopPreview() }
            runCatching { camera?.destroy() }
            camera = null
            runCatching { renderer?.release() }
            renderer = null
        }
        // On the worker thread the camera is closed inline, because waiting on the latch there
        // would deadlock: the posted task could never run.
        if (Thread.currentThread() == worker) {
            closeCamera()
        } else {
            val closed = CountDownLatch(1)
            handler.post {
                try {
                    closeCamera()
                } finally {
                    closed.countDown()
                }
            }
            // The wait lasts at most 5 seconds; on timeout, shutdown goes on without confirmation
            // that the camera is closed.
            closed.await(5, TimeUnit.SECONDS)
        }
        runCatching { monitor?.destroy() }
        monitor = null
        worker.quitSafely()
        // join is skipped on the worker itself, since a thread cannot wait for its own end.
        if (Thread.currentThread() != worker) runCatching { worker.join(5_000) }
        AjaLog.event("VIDEO", "VIDEO_USB_STOP")
    }

    private fun logCapabilities(device: UsbDevice, modes: List<UvcCaptureMode>) {
        // Modes are sorted by format name, then by larger pixel area, then by higher fps, and
        // logged 12 per event, so 30 modes produce three events.
        modes
            .sortedWith(compareBy<UvcCaptureMode> { it.format.name }.thenByDescending { it.width * it.height }.thenByDescending { it.fps })
            .chunked(12)
            .forEach { group ->
                AjaLog.event("VIDEO", "VIDEO_USB_CAPABILITIES", "${usbLabel(device)} modes=${group.joinToString { "${it.format}:${it.width}x${it.height}@${it.fps}" }}")
            }
    }

    /**
     * For example, fps 30 with fpsList [30, 15, 0] gives modes at 30 and 15; a descriptor of an
     * unrecognized type yields no modes.
     */
    private fun Size.captureModes(): List<UvcCaptureMode> =
        (fpsList.orEmpty() + listOf(fps))
            .filter { it > 0 }
            .distinct()
            .mapNotNull { fps -> type.sizeType()?.let { format -> UvcCaptureMode(format, width, height, fps) } }

    // UVC frame descriptor subtypes: 5 = uncompressed (YUY2), 7 = MJPEG
    private fun Int.sizeType(): UvcPixelFormat? = when (this) {
        7 -> UvcPixelFormat.MJPEG
        5 -> UvcPixelFormat.YUY2
        else -> null
    }

    /**
     * Vendor and product IDs are formatted as four hex digits, so vendorId 1234 becomes "04d2".
     */
    private fun usbLabel(device: UsbDevice): String =
        "%04x:%04x %s".format(Locale.US, device.vendorId, device.productId, device.productName ?: "USB UVC")

    /**
     * Lists each endpoint of every video-class interface and alternate setting, with its transfer
     * type and max packet size; this is logged once, at attach.
     */
    private fun usbTransport(device: UsbDevice): String = usbLabel(device) + " " + (0 until device.interfaceCount)
        .map(device::getInterface)
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO }
        .flatMap { usbInterface ->
            (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).map { endpoint ->
                val type = when (endpoint.type) {
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isochronous"
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                    else -> endpoint.type.toString()
                }
                "if=${usbInterface.id}/alt=${usbInterface.alternateSetting} ep=0x${endpoint.address.toString(16)} $type maxPacket=${endpoint.maxPacketSize}"
            }
        }.joinToString()
}
