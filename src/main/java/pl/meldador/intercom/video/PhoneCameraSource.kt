package pl.meldador.intercom.video

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.core.UiText

/**
 * Phone-camera [VideoSourceProvider].
 *
 * The camera feeds ONE `VideoSource` per capture session; camera switches
 * rebind that same source to the other camera. A LOCAL preview track on the
 * source drives the shared local renderer, and every producer attach gets its
 * own fresh `VideoTrack` from the same source ([createProducerTrack]).
 *
 * Permission is NOT requested here; a camera lost mid-session surfaces via
 * [onLost].
 */
class PhoneCameraSource(
    private val context: Context,
    private val engine: AudioEngine,
    private val cameraId: String?,
    private val front: Boolean,
    private val onLost: (String) -> Unit
) : VideoSourceProvider {

    private var capturer: CameraVideoCapturer? = null
    private var source: VideoSource? = null
    private var preview: VideoTrack? = null
    private var helper: SurfaceTextureHelper? = null
    private var meter: VideoSourceMeter? = null
    private var activeName: String? = null
    private var liveFront = front
    private var localFramesAtStart = 0L
    private var producerTrackState: String = "—"

    /**
     * Camera callbacks run on webrtc's camera thread. The flag is set before teardown so errors
     * raised by stopCapture or dispose are not reported through onLost.
     */
    @Volatile private var stopping = false

    override fun format(): VideoSourceFormat = meter?.format ?: VideoSourceFormat()

    override fun currentFacing(): Boolean? = liveFront

    override fun switchCamera(onResult: (Boolean?, String?) -> Unit) {
        val cap = capturer
        if (cap == null) {
            onResult(null, UiText.get(R.string.vc_camera_not_running))
            return
        }
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator(true)
        // The target must differ from the active camera and face the other way. A device whose
        // cameras all face one way yields null.
        val target = enumerator.deviceNames.firstOrNull { it != activeName && enumerator.isFrontFacing(it) != liveFront }
        if (target == null) {
            onResult(null, UiText.get(R.string.vc_no_second_camera))
            return
        }
        // The capturer rebinds the SAME VideoSource to the other camera; the
        // result is delivered straight from webrtc's switch callback.
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The active name and facing change only on success, so a failed switch keeps the
                // previous values.
                activeName = target
                liveFront = isFrontCamera
                onResult(isFrontCamera, null)
            }
            override fun onCameraSwitchError(errorDescription: String) {
                onResult(null, errorDescription)
            }
        }, target)
    }

    override suspend fun start(profile: VideoProfile) {
        stopping = false
        // Completed by the first camera frame, or failed by a camera error.
        val firstFrame = CompletableDeferred<Unit>()

        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator(true)
        // Order of choice: the given cameraId if it is enumerated, then the first camera with the
        // requested facing, then any camera.
        val name = (cameraId?.takeIf { it in enumerator.deviceNames })
            ?: enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: enumerator.deviceNames.firstOrNull()
            ?: error(UiText.get(R.string.vc_no_phone_camera))
        activeName = name
        liveFront = enumerator.isFrontFacing(name)
        // Baseline for localRendererFrames, because the shared local renderer keeps counting across
        // sessions. For example, 500 frames at start and 530 now gives 30.
        localFramesAtStart = VideoRenderers.local.metrics().frames

        val events = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String) {
                // This fails the start() await at once instead of waiting out the timeout. After
                // the first frame the deferred is already complete, so this call does nothing and
                // only onLost reports the error.
                firstFrame.completeExceptionally(IllegalStateException(errorDescription))
                if (!stopping) onLost(errorDescription)
            }
            override fun onCameraDisconnected() { if (!stopping) onLost(UiText.get(R.string.vc_camera_disconnected)) }
            override fun onCameraFreezed(errorDescription: String) { if (!stopping) onLost(errorDescription) }
            override fun onCameraOpening(cameraName: String) {}
            override fun onFirstFrameAvailable() {
                // Called from webrtc's camera thread; just signal the awaiter.
                firstFrame.complete(Unit)
            }
            override fun onCameraClosed() {}
        }
        val cap = enumerator.createCapturer(name, events)
            ?: error(UiText.get(R.string.vc_cannot_open_camera))
        capturer = cap

        val factory = engine.peerConnectionFactory()
        val vs = factory.createVideoSource(/* isScreencast = */ false)
        source = vs
        val h = SurfaceTextureHelper.create("aja-video-camera", engine.videoEglContext())
            ?: error(UiText.get(R.string.vc_cannot_create_track))
        helper = h
        // Decorate the source's own capturer observer so every frame is
        // counted before it reaches the source.
        val decorated = VideoSourceMeter(vs.capturerObserver, name).also { meter = it }
        cap.initialize(h, context, decorated)
        // One LOCAL preview track for this session's lifetime, feeding the
        // local renderer. It is never handed out as a producer track.
        val previewTrack = factory.createVideoTrack("aja-preview-${UUID.randomUUID()}", vs)
        previewTrack.addSink(VideoRenderers.local)
        preview = previewTrack

        cap.startCapture(profile.width, profile.height, 30)
        // Bounded wait: a device that never delivers a first frame must not
        // strand start() forever.
        withTimeout(10_000L) { firstFrame.await() }
    }

    override fun createProducerTrack(): VideoTrack {
        val factory = engine.peerConnectionFactory()
        val vs = source ?: error(UiText.get(R.string.vc_camera_not_running))
        // A fresh producer track per attach, built off the same source.
        val track = factory.createVideoTrack("aja-video-${UUID.randomUUID()}", vs)
        // Records only the most recently created producer track.
        producerTrackState = track.state().name
        return track
    }

    override fun diagnostics(nowNs: Long): VideoCaptureDiagnostics {
        val name = activeName ?: cameraId ?: UiText.get(R.string.vc_camera)
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        val facing = try {
            cm?.getCameraCharacteristics(name)?.get(CameraCharacteristics.LENS_FACING)
        } catch (_: Throwable) { null }
        // An unknown facing counts as internal. This includes a failed lookup or a missing
        // CameraManager.
        val face = if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) "CAMERA2_EXTERNAL" else "CAMERA2_INTERNAL"
        val localMetrics = VideoRenderers.local.metrics()
        val fmt = meter?.format ?: VideoSourceFormat(0, 0, null, name)
        val lastFrame = meter?.lastFrameAtNs?.get() ?: 0L
        return VideoCaptureDiagnostics(
            backend = face,
            device = name,
            permission = "CAMERA granted",
            inputFormat = "OES texture",
            width = fmt.width,
            height = fmt.height,
            fps = fmt.fps,
            frames = meter?.totalFrames?.get() ?: 0L,
            lastFrameAgeMs = if (lastFrame > 0L) ((nowNs - lastFrame).coerceAtLeast(0L)) / 1_000_000 else null,
            localRendererAttached = localMetrics.attachedSinks > 0,
            localRendererFrames = (localMetrics.frames - localFramesAtStart).coerceAtLeast(0L),
            trackState = producerTrackState
        )
    }

    override fun stop() {
        stopping = true
        // Every step is runCatching so a partial state (start that failed
        // midway) still tears down the rest.
        runCatching { capturer?.stopCapture() }
        // Drop the local sink from the preview track first so the surface stops
        // receiving frames before the renderer (its sink) is cleared.
        runCatching { preview?.removeSink(VideoRenderers.local) }
        VideoRenderers.local.clear()
        runCatching { preview?.dispose() }
        preview = null
        // The capturer was initialized with the helper and feeds the source, so it is disposed
        // before both of them.
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { source?.dispose() }
        source = null
        runCatching { helper?.dispose() }
        helper = null
        // With no meter, format() falls back to a default VideoSourceFormat.
        meter = null
        activeName = null
        producerTrackState = "—"
    }
}
