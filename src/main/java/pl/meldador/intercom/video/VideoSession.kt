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
import org.json.JSONObject
import pl.meldador.intercom.model.AppState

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
    private val view = VideoViewPolicy()
    private var panelVisible = true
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

    /**
     * Publishes [next] when the camera permission (for the phone camera), the video TX right and a
     * TX channel are there; otherwise the refusal is shown in publishStatus.
     */
    suspend fun start(next: VideoPublishRequest, app: AppState) = mutex.withLock {
        val refusal = when {
            next.sourceType != "usb_capture" && !env.cameraPermissionGranted -> R.string.vs_camera_not_granted
            !app.canPublishVideo || app.effectiveVideoTxChannels.isEmpty() -> R.string.vs_no_tx_permission
            else -> null
        }
        if (refusal != null) return@withLock update { copy(publishStatus = UiText.get(refusal)) }
        usbRecovery = null
        if (request != null) stopLocked("")
        publish.arm(state.value.publishMode, System.currentTimeMillis())
        updateTxSelection(app)
        update { copy(effectiveVideoChannelIds = app.effectiveVideoTxChannels) }
        startLocked(next)
    }

    /** Stops the published video and disarms it; an armed USB recovery is dropped too. */
    suspend fun stop() = mutex.withLock {
        usbRecovery = null
        publish.disarm()
        stopLocked("")
    }

    suspend fun setPublishMode(mode: VideoPublishMode) = mutex.withLock {
        val now = System.currentTimeMillis()
        publish.setMode(mode, now)
        transport.updateVideoPublishMode(mode)
        if (request != null) {
            transport.setVideoPaused(!publish.desired(now))
            publish.setSending(publish.desired(now))
        }
        update { copy(publishMode = mode, runtimeState = publish.runtime()) }
    }

    suspend fun setPublishSettings(settings: VideoPublishSettings) = mutex.withLock {
        update { copy(publishSettings = settings) }
        if (request != null) transport.setVideoQuality(settings.profile, settings.autoQuality)
    }

    fun switchCamera() {
        provider?.switchCamera { front, error -> scope.launch { applyCameraSwitchResult(front, error) } }
    }

    fun cameraPermissionDenied() {
        publish.fail(UiText.get(R.string.vs_camera_not_granted))
        update { copy(runtimeState = publish.runtime(), publishStatus = publish.error) }
    }

    fun requestUsbPermission(deviceId: String) = usbMonitor.requestPermission(deviceId)

    /** The channels the video goes out on: [app]'s effective video TX channels. */
    fun updateTxSelection(app: AppState) =
        transport.updateVideoTxSelection(app.videoTxRoutingMode, app.effectiveVideoTxChannels.toSet())

    suspend fun watch(producerId: String) = mutex.withLock {
        state.value.sources.find { it.producerId == producerId }?.let(view::select)
        refreshViewLocked()
    }

    suspend fun pin() = mutex.withLock {
        view.pin(state.value.sources.find { it.producerId == state.value.selectedProducerId })
        refreshViewLocked()
    }

    suspend fun setMain(producerId: String) = mutex.withLock {
        view.setMain(producerId)
        transport.requestMainVideo(producerId)
        refreshViewLocked()
    }

    suspend fun clearMain() = mutex.withLock {
        view.suppressMain()
        refreshViewLocked()
    }

    suspend fun setMode(mode: VideoViewMode) = mutex.withLock {
        val shown = state.value.sources.find { it.producerId == state.value.selectedProducerId }
        when (mode) {
            VideoViewMode.AUTO -> view.clearManual()
            VideoViewMode.MANUAL -> shown?.let(view::select)
            VideoViewMode.PINNED -> view.pin(shown)
        }
        refreshViewLocked()
    }

    suspend fun closeView() = mutex.withLock {
        view.close(state.value.sources, System.currentTimeMillis())
        refreshViewLocked()
    }

    suspend fun setPanelVisible(visible: Boolean) = mutex.withLock {
        panelVisible = visible
        refreshViewLocked()
    }

    suspend fun setAutoVideoChannels(channelIds: Set<String>) = mutex.withLock {
        view.setAutoVideoChannels(channelIds)
        refreshViewLocked()
    }

    /** A message for which [isVideoSessionMessage] holds: the announced sources and the main video. */
    suspend fun handleMessage(message: JSONObject) = mutex.withLock {
        val producerId = message.optString("producerId")
        when (val type = message.optString("type")) {
            "SFU_MAIN_VIDEO_CHANGED" -> view.setMain(producerId)
            "SFU_MAIN_VIDEO_CLEARED" -> view.setMain(null)
            "VIDEO_TX_SELECTION_STATE" -> message.optJSONArray("channelIds")?.let { ids ->
                update { copy(effectiveVideoChannelIds = (0 until ids.length()).map(ids::optString)) }
            }
            "SFU_CONSUMER_CLOSED" -> if (producerId == state.value.selectedProducerId) transport.invalidateVideoWatch()
            else -> if (type.startsWith("SFU_VIDEO_")) {
                val list = message.optJSONArray("sources")
                val sources = when {
                    list != null -> (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let(VideoSourceInfo::fromJson) }
                    type.endsWith("_CLOSED") || type.endsWith("_REMOVED") -> state.value.sources.filter { it.producerId != producerId }
                    else -> VideoSourceInfo.fromJson(message.optJSONObject("source") ?: message)
                        ?.let { source -> state.value.sources.filter { it.producerId != source.producerId } + source }
                        ?: state.value.sources
                }
                update { copy(sources = sources) }
            }
        }
        refreshViewLocked()
    }

    /** Watches what [view] chooses while the panel is visible, and publishes the choice. */
    private suspend fun refreshViewLocked() {
        val sources = state.value.sources
        val chosen = if (panelVisible) view.choose(sources, System.currentTimeMillis()) else null
        val watchStatus = if (chosen?.producerId == state.value.selectedProducerId) {
            state.value.watchStatus
        } else {
            runCatching { if (chosen != null) transport.watchVideo(chosen) else transport.stopVideoView() }
                .fold({ "" }, { it.message.orEmpty() })
        }
        update {
            copy(
                selectedProducerId = chosen?.producerId,
                mode = view.mode,
                mainProducerId = view.mainSource(sources)?.producerId,
                watchStatus = watchStatus,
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
