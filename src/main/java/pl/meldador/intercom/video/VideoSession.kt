package pl.meldador.intercom.video

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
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

    // Once a second: the camera permission, the quality and capture diagnostics, and the auto view
    // (a talker is followed after a delay, so the choice is made again as time passes).
    private val ticker = scope.launch {
        while (true) {
            delay(1_000)
            mutex.withLock { tickLocked(System.currentTimeMillis()) }
        }
    }

    private suspend fun tickLocked(now: Long) {
        val active = request
        if (active != null && active.sourceType != "usb_capture" && !env.cameraPermissionGranted) {
            publish.fail(cameraRevokedMessage(), fatal = true)
            stopLocked(publish.error)
        }
        if (request != null) {
            val quality = runCatching { transport.sampleVideoQuality(now) }.getOrNull().orEmpty()
            val capture = provider?.diagnostics()?.text(state.value.ownProducerId, !publish.sending).orEmpty()
            update { copy(qualityDiagnostics = quality, captureDiagnostics = capture) }
        }
        refreshViewLocked()
    }

    /**
     * Follows the app: [autoChannels] for the auto view, [talkers] (user ids by channel) as the
     * channel activity the auto view follows, and the own [talking] for FOLLOW_PTT.
     */
    suspend fun follow(autoChannels: Set<String>, talkers: Map<String, Set<String>>, talking: Boolean) = mutex.withLock {
        val now = System.currentTimeMillis()
        view.setAutoVideoChannels(autoChannels)
        view.replaceActivity(talkers.mapValues { it.value.toList() }, now)
        val sending = publish.desired(now)
        publish.setTalking(talking, now)
        if (request != null && publish.desired(now) != sending) {
            transport.setVideoPaused(!publish.desired(now))
            publish.setSending(publish.desired(now))
        }
        val activity = talkers.mapValues { (channel, users) ->
            state.value.sources.count { channel in it.channelIds && it.userId in users }
        }.filterValues { it > 0 }
        update { copy(channelActivity = activity, runtimeState = publish.runtime()) }
        refreshViewLocked()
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
                    canSwitchCamera = !usb && env.phoneCameraFacingCount() > 1,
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
                canSwitchCamera = false,
                runtimeState = publish.runtime(),
                publishStatus = message,
            )
        }
    }

    /**
     * Publishes [next] when the camera permission and the visible app (for the phone camera), the
     * video TX right and a TX channel are there; otherwise the refusal is shown in publishStatus.
     */
    suspend fun start(next: VideoPublishRequest, app: AppState) = mutex.withLock {
        val camera = next.sourceType != "usb_capture"
        val refusal = when {
            camera && !env.cameraPermissionGranted -> R.string.vs_camera_not_granted
            // The system lets the camera start only from the visible app, unless it is armed for the background.
            camera && !env.activityVisible && !env.cameraBackgroundStartAllowed -> R.string.vs_start_from_visible_app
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

    /**
     * After the media are built on a connect: the capture is published again and the chosen video
     * watched afresh, since both went with the old media.
     */
    suspend fun restore() = mutex.withLock {
        val active = request
        val source = provider
        if (active != null && source != null) {
            runCatching { transport.publishVideo(source, active, !publish.desired(System.currentTimeMillis())) }
                .onSuccess { update { copy(ownProducerId = it) } }
                .onFailure { stopLocked(it.message.orEmpty()) }
        }
        update { copy(selectedProducerId = null) }
        refreshViewLocked()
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
        if (mode == VideoPublishMode.OFF) {
            // Off stops the video as stop() does (setMode has disarmed).
            usbRecovery = null
            stopLocked("")
        } else if (request != null) {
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

    /**
     * A message for which [isVideoSessionMessage] holds: the announced sources, the main video and
     * the program audio the server asks for (from [app]'s audio input).
     */
    suspend fun handleMessage(message: JSONObject, app: AppState) = mutex.withLock {
        val producerId = message.optString("producerId")
        when (val type = message.optString("type")) {
            "PROGRAM_AUDIO_REQUIRED" -> applyProgramAudioLocked(message, app)
            "SFU_PROGRAM_AUDIO_CLOSED" -> transport.stopProgramAudio(notify = false)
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

    private suspend fun applyProgramAudioLocked(message: JSONObject, app: AppState) {
        val active = request
        val lookup = active?.takeIf { it.sourceType == "usb_capture" }?.let(env::usbProgramAudioInput)
        val plan = programAudioPlan(
            required = message.optBoolean("required", true),
            audioSource = programAudioSourceFrom(message.optString("audioSource")),
            videoSourceType = active?.sourceType,
            intercomInput = app.audioInputSource,
            intercomInputReady = app.audioInputReady,
            dedicatedSupported = transport.dedicatedProgramAudioSupported,
            usbInput = lookup?.input,
            usbProblem = lookup?.problem,
        )
        AjaLog.event("VIDEO", "PROGRAM_AUDIO_PLAN", plan.toString())
        val failure = runCatching {
            when (plan) {
                is ProgramAudioPlan.Shared -> transport.publishProgramAudio(plan.audioSource)
                is ProgramAudioPlan.DedicatedUsb -> transport.publishUsbProgramAudio(plan.input)
                ProgramAudioPlan.None, is ProgramAudioPlan.Unavailable -> transport.stopProgramAudio()
            }
        }.exceptionOrNull()?.message
        if (failure != null) update { copy(publishStatus = failure) }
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
        ticker.cancel()
        usbRecovery = null
        stopLocked("")
        usbMonitor.stop()
    }
}

/**
 * Message for when camera access is revoked during a session.
 */
internal fun cameraRevokedMessage() = UiText.get(R.string.vs_camera_revoked)
