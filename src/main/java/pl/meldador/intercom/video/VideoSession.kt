package pl.meldador.intercom.video

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.meldador.intercom.R
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.UiText

/**
 * Owns the published video capture: its provider and request, the USB device list and the USB
 * auto-resume. Members ending in Locked run with [mutex] held.
 */
class VideoSession(
    private val env: VideoEnvironment,
    private val transport: VideoTransport,
    private val scope: CoroutineScope,
) {
    /** What a detached or lost USB capture resumes with once its device is back. */
    internal data class UsbRecovery(val request: VideoPublishRequest, val deviceId: String?)

    internal val mutex = Mutex()
    private val mutableState = MutableStateFlow(VideoUiState())
    val state: StateFlow<VideoUiState> = mutableState.asStateFlow()
    private val publish = VideoPublishPolicy()
    private var provider: VideoSourceProvider? = null
    internal var request: VideoPublishRequest? = null
        private set
    internal var usbRecovery: UsbRecovery? = null
        private set
    internal var observedUsbDevices: List<UsbVideoDevice> = emptyList()
    internal val usbAutoPermissionAttempted = mutableSetOf<String>()
    // Bumped by every start and stop, so a loss reported by an earlier capture is ignored.
    internal val captureGeneration = AtomicLong()

    private val usbMonitor = env.usbMonitor(
        onDevices = { scope.launch { applyUsbDevices(it) } },
        onDetached = { scope.launch { handleUsbDetached(it) } },
        onPermission = { id, granted -> scope.launch { applyUsbGrant(granted, id) } },
    )

    init {
        usbMonitor.start()
    }

    internal fun update(transform: VideoUiState.() -> VideoUiState) {
        mutableState.update { it.transform() }
    }

    internal fun armUsbRecoveryLocked(request: VideoPublishRequest, deviceId: String?, reason: String) {
        usbRecovery = UsbRecovery(request, deviceId)
        AjaLog.event("VIDEO", "VIDEO_USB_RECOVERY_ARMED", "$reason device=$deviceId")
    }

    /**
     * Restarts the armed USB capture once a matching device is observed: by the request's stable
     * key, else by the device id. A matching device without permission gets one automatic request
     * per attach; the grant resumes through [applyUsbGrant].
     */
    internal suspend fun resumeUsbIfPossibleLocked() {
        val recovery = usbRecovery ?: return
        if (request != null) return
        val key = recovery.request.usbDeviceKey
        val device = observedUsbDevices.firstOrNull {
            if (key != null) it.stableKey == key else recovery.deviceId == null || it.id == recovery.deviceId
        } ?: return
        if (!device.permitted) {
            if (usbAutoPermissionAttempted.add(device.id)) usbMonitor.requestPermission(device.id)
            return
        }
        usbRecovery = null
        startLocked(recovery.request.copy(deviceId = device.id))
    }

    private suspend fun startLocked(next: VideoPublishRequest) {
        val generation = captureGeneration.incrementAndGet()
        val usb = next.sourceType == "usb_capture"
        update { copy(starting = true) }
        try {
            val source = if (usb) {
                env.usb(next) { scope.launch { stopAfterCaptureLost(generation, next, it) } }
            } else {
                env.camera(next) { scope.launch { stopAfterCameraLost(generation, it) } }
            }
            provider = source
            request = next
            if (usb) env.setUsbForeground(true) else env.setCameraForeground(true)
            source.start(next.profile)
            val paused = !publish.desired(System.currentTimeMillis())
            val producerId = transport.publishVideo(source, next, paused)
            publish.setSending(!paused)
            update {
                copy(
                    starting = false,
                    publishing = true,
                    captureActive = true,
                    ownProducerId = producerId,
                    liveCameraFront = source.currentFacing(),
                    runtimeState = publish.runtime(),
                    publishStatus = "",
                )
            }
        } catch (error: Exception) {
            // A capture that timed out failed to start; any other cancellation propagates.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            AjaLog.w("ERROR", "video start ${next.sourceType}", error)
            publish.fail(error.message.orEmpty())
            stopLocked(publish.error)
        }
    }

    /** Stops the published video and its capture; an armed USB recovery is kept. */
    internal suspend fun stopLocked(message: String) {
        captureGeneration.incrementAndGet()
        val active = provider
        val stopped = request
        provider = null
        request = null
        if (active != null) {
            runCatching { transport.stopVideo() }
            active.stop()
        }
        publish.setSending(false)
        if (stopped?.sourceType == "usb_capture") env.setUsbForeground(false) else env.setCameraForeground(false)
        update {
            copy(
                starting = false,
                publishing = false,
                captureActive = false,
                ownProducerId = null,
                liveCameraFront = null,
                runtimeState = publish.runtime(),
                publishStatus = message,
            )
        }
    }

    suspend fun close() = mutex.withLock {
        usbRecovery = null
        stopLocked("")
        usbMonitor.stop()
    }
}

/**
 * Message for when camera access is revoked during a session.
 */
internal fun cameraRevokedMessage() = UiText.get(R.string.vs_camera_revoked)
