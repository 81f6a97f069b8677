/*
 * Feeds frames from a USB UVC capture device into a WebRTC VideoSource, with a preview track on
 * the shared local renderer. start builds the source, a meter, a frame input and the preview, then
 * starts the native backend and suspends until the first frame arrives or the device is lost, for
 * at most 15 s. Each backend frame is copied into a pooled buffer, wrapped as an NV12 VideoFrame,
 * counted, forwarded, and summarised in a log every 5 s. createProducerTrack only works between
 * start and stop, and stop tears everything down in roughly the reverse order.
 * selectUvcCaptureMode ranks the modes a device offers.
 */
package pl.meldador.intercom.video

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.webrtc.NV12Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.UiText

class UvcVideoSource(
    private val context: Context,
    private val device: UsbDevice,
    private val engine: AudioEngine,
    private val onLost: (String) -> Unit,
) : VideoSourceProvider {
    private var source: VideoSource? = null
    private var preview: VideoTrack? = null
    private var backend: UvcAndroidBackend? = null
    private var input: UvcFrameInput? = null
    @Volatile private var captureMode: UvcCaptureMode? = null
    @Volatile private var lastError: String? = null
    /**
     * Total frames forwarded since construction; lastLoggedFrames holds the total at the previous
     * stats log, so the difference gives the frame count for one log interval.
     */
    private val frames = AtomicLong()
    private val lastLoggedFrames = AtomicLong()
    @Volatile private var lastFrameAtNs = 0L
    @Volatile private var lastLogAtNs = 0L
    private val localFirstFrame = AtomicBoolean(false)
    private val layoutLogged = AtomicBoolean(false)
    private val buffers = UvcNv12BufferPool()
    private var meter: VideoSourceMeter? = null
    /**
     * Renderer frame count taken at start, subtracted in diagnostics.
     */
    private var localFramesAtStart = 0L
    private var firstFrame: CompletableDeferred<Unit>? = null
    /**
     * State of the most recent producer track, read by diagnostics from other threads; "—" means
     * none has been created.
     */
    @Volatile private var producerTrackState: String = "—"

    override fun format(): VideoSourceFormat = meter?.format ?: VideoSourceFormat()

    override suspend fun start(profile: VideoProfile) {
        val factory = engine.peerConnectionFactory()
        // Baseline for the shared local renderer, so localRendererFrames in diagnostics counts only
        // frames since this start.
        localFramesAtStart = VideoRenderers.local.metrics().frames
        val videoSource = factory.createVideoSource(false)
        source = videoSource
        val videoMeter = VideoSourceMeter(videoSource.capturerObserver, device.productName ?: "USB / HDMI").also { meter = it }
        val frameInput = UvcFrameInput(videoMeter::onFrameCaptured).also { input = it }
        preview = factory.createVideoTrack("aja-usb-preview", videoSource).apply {
            addSink(VideoRenderers.local)
        }
        // The observer must be told capture has started before the backend delivers any frames to
        // it.
        videoSource.capturerObserver.onCapturerStarted(true)

        // Completed by the first forwarded frame or completed exceptionally by onLost, whichever
        // comes first; later calls on either path have no effect.
        val ready = CompletableDeferred<Unit>()
        firstFrame = ready
        val native = UvcAndroidBackend(
            context = context,
            onCapabilities = { _, mode -> captureMode = mode },
            onFrame = { buffer, mode, timestampNs ->
                // NV12: full-resolution Y plane followed by a half-height interleaved UV plane
                val nv12Size = mode.width * mode.height * 3 / 2
                if (layoutLogged.compareAndSet(false, true)) logFrameLayout(buffer, mode, nv12Size)
                if (buffer.remaining() < nv12Size) return@UvcAndroidBackend
                val pooled = buffers.acquire(nv12Size) ?: return@UvcAndroidBackend
                val frameBytes = buffer.duplicate()
                frameBytes.limit(frameBytes.position() + nv12Size)
                pooled.put(frameBytes).flip()
                val videoBuffer = NV12Buffer(
                    mode.width,
                    mode.height,
                    mode.width,
                    mode.height,
                    pooled,
                ) { buffers.release(pooled) }
                val frame = VideoFrame(videoBuffer, 0, timestampNs)
                try {
                    // Counting happens only after the frame has been built, so frames dropped for
                    // being too short or for lack of a pooled buffer are not counted.
                    frames.incrementAndGet()
                    lastFrameAtNs = timestampNs
                    if (localFirstFrame.compareAndSet(false, true)) {
                        AjaLog.event("VIDEO", "VIDEO_LOCAL_FIRST_FRAME", "USB ${mode.width}x${mode.height}")
                    }
                    frameInput.onFrame(frame)
                    ready.complete(Unit)
                    // On the first frame lastLogAtNs is 0, so this usually fires at once with fps
                    // 0 and sets the baseline. After that, for example, 150 frames over
                    // 5,000,000,000 ns give 30.0 fps.
                    if (timestampNs - lastLogAtNs >= TimeUnit.SECONDS.toNanos(5)) {
                        val total = frames.get()
                        val delta = total - lastLoggedFrames.getAndSet(total)
                        val elapsed = timestampNs - lastLogAtNs
                        val fps = if (lastLogAtNs == 0L) 0.0 else delta * 1_000_000_000.0 / elapsed
                        lastLogAtNs = timestampNs
                        AjaLog.event(
                            "VIDEO",
                            "VIDEO_USB_CAPTURE_STATS",
                            "frames=$total fps=${"%.1f".format(Locale.US, fps)} lastFrameAgeMs=0",
                        )
                    }
                } finally {
                    // Drops this code's reference; the pooled buffer goes back to the pool through
                    // the NV12Buffer release callback once every holder has released the frame.
                    frame.release()
                }
            },
            onLost = { message ->
                lastError = message
                ready.completeExceptionally(IllegalStateException(message))
                onLost(message)
            },
        )
        // The backend is stored only after start returns, so stop skips backend.stop if
        // native.start throws.
        native.start(device)
        backend = native
        // Throws TimeoutCancellationException after 15 s without a frame, or the
        // IllegalStateException from onLost if the device is lost first.
        withTimeout(15_000) { ready.await() }
    }

    /**
     * Logged once per instance, for the first frame. It samples 64 Y bytes and up to 64 UV pairs
     * and assumes the NV12 layout; runCatching swallows any read error.
     */
    private fun logFrameLayout(buffer: ByteBuffer, mode: UvcCaptureMode, expected: Int) {
        runCatching {
            val b = buffer.duplicate()
            val capacity = b.capacity()
            val yIn = mode.width * mode.height
            val diagnostics = buildString {
                append("format=${mode.format} width=${mode.width} height=${mode.height} fps=${mode.fps} ")
                append("bufferCapacity=$capacity remaining=${buffer.remaining()} direct=${buffer.isDirect} ")
                append("expectedNv12Size=$expected ")
                append("yOffset=0 yStride=${mode.width} uvOffset=$yIn uvStride=${mode.width} ")
                var sumY = 0L; var sumU = 0L; var sumV = 0L
                var nonZero = 0; var nonNeutral = 0
                for (i in 0 until 64) {
                    // Spreads the Y samples evenly across the Y plane. At 1920×1080, yIn is
                    // 2073600, so i=32 reads byte 1036799.
                    val yPos = ((yIn - 1).toLong() * i / 64).toInt()
                    if (yPos in 0 until capacity) sumY += b.get(yPos).toInt() and 0xFF
                    // Two UV pairs per row: i=0 reads yIn, i=1 reads yIn+2, i=2 reads yIn+width.
                    val uvPos = yIn + (i / 2) * mode.width + (i % 2) * 2
                    // Skips any pair whose V byte would lie beyond the buffer capacity or past the
                    // end of the UV plane.
                    if (uvPos + 1 < minOf(capacity, yIn + (mode.height / 2) * mode.width)) {
                        val u = b.get(uvPos).toInt() and 0xFF
                        val v = b.get(uvPos + 1).toInt() and 0xFF
                        sumU += u; sumV += v
                        if (u != 0 || v != 0) nonZero++
                        if (u != 128 || v != 128) nonNeutral++
                    }
                }
                // The sums are always divided by 64, even when some samples were skipped.
                append("meanY=${sumY / 64} meanU=${sumU / 64} meanV=${sumV / 64} ")
                append("uvNonZero=$nonZero/64 uvNon128=$nonNeutral/64 ")
                // Hex of up to 16 bytes from off, cut short at the buffer capacity.
                fun hex(off: Int): String = (off until minOf(off + 16, capacity)).joinToString(" ") {
                    "%02x".format(b.get(it).toInt() and 0xFF)
                }
                append("y0=[${hex(0)}] uv0=[${hex(yIn)}]")
            }
            AjaLog.event("VIDEO", "VIDEO_USB_FRAME_LAYOUT", diagnostics)
        }
    }

    /**
     * Each call makes a new track with a random id on the same running source. It throws with a
     * localized message if start has not run or stop has already run.
     */
    override fun createProducerTrack(): VideoTrack {
        val factory = engine.peerConnectionFactory()
        val videoSource = source ?: throw IllegalStateException(UiText.get(R.string.vc_usb_not_running))
        return factory.createVideoTrack("aja-usb-${UUID.randomUUID()}", videoSource).also {
            producerTrackState = it.state().name
            AjaLog.event("VIDEO", "VIDEO_TRACK_CREATED", "source=usb state=${it.state()}")
        }
    }

    override fun diagnostics(nowNs: Long): VideoCaptureDiagnostics {
        val mode = captureMode
        val measured = meter?.format
        val localMetrics = VideoRenderers.local.metrics()
        val usb = context.getSystemService(UsbManager::class.java)
        // A measured rate from the meter wins; otherwise the mode's nominal fps is used.
        val captureFps = measured?.fps ?: mode?.fps?.toDouble()
        return VideoCaptureDiagnostics(
            backend = "UVC_DIRECT",
            device = listOfNotNull(device.manufacturerName, device.productName).joinToString(" ").ifBlank { "USB UVC" },
            vidPid = "%04x:%04x".format(Locale.US, device.vendorId, device.productId),
            permission = if (usb.hasPermission(device)) "granted" else "missing",
            inputFormat = mode?.let { "${it.format} → NV12" } ?: "—",
            width = mode?.width ?: measured?.width ?: 0,
            height = mode?.height ?: measured?.height ?: 0,
            fps = captureFps,
            frames = frames.get(),
            lastFrameAgeMs = lastFrameAtNs.takeIf { it > 0L }?.let { (nowNs - it).coerceAtLeast(0L) / 1_000_000 },
            localRendererAttached = localMetrics.attachedSinks > 0,
            localRendererFrames = (localMetrics.frames - localFramesAtStart).coerceAtLeast(0L),
            trackState = producerTrackState,
            lastError = lastError,
        )
    }

    /**
     * The input is closed first so no frame is forwarded while the rest shuts down. Each later
     * step is wrapped in runCatching, so one failure does not skip the remaining cleanup.
     */
    override fun stop() {
        input?.close(); input = null
        runCatching { backend?.stop() }; backend = null
        runCatching { preview?.removeSink(VideoRenderers.local) }
        runCatching { preview?.dispose() }; preview = null
        runCatching { source?.capturerObserver?.onCapturerStopped() }
        runCatching { source?.dispose() }; source = null
        VideoRenderers.local.clear()
        meter = null; firstFrame = null; producerTrackState = "—"
        buffers.close()
    }

}

/**
 * Returns null when no mode has a positive width, height and fps. Duplicates are dropped before
 * ranking.
 */
internal fun selectUvcCaptureMode(modes: List<UvcCaptureMode>): UvcCaptureMode? {
    val candidates = modes.filter { it.width > 0 && it.height > 0 && it.fps > 0 }.distinct()
    if (candidates.isEmpty()) return null
    // The sort keys are checked in order. Modes above the 1080p pixel count go last, then a listed
    // size comes before an unlisted one, then fps near 30 wins, with each fps below 30 costing 100
    // times as much as each fps above it. MJPEG breaks ties, then closeness to 1080p, then larger
    // area. For example, 1920×1080 scores 0 at 30 fps, 30 at 60 fps and 500 at 25 fps. Because
    // size is compared before fps, 1280×720@25 beats 640×480@30.
    val preferredSizes = listOf(1920 to 1080, 1280 to 720, 640 to 480)
    // 2073600 is the pixel count of 1920 × 1080
    return candidates.minWithOrNull(compareBy(
        { if (it.width.toLong() * it.height > 2073600L) 1L else 0L },
        { preferredSizes.indexOf(it.width to it.height).let { i -> if (i < 0) preferredSizes.size else i } },
        { if (it.fps >= 30) it.fps - 30L else (30 - it.fps).toLong() * 100L },
        { if (it.format == UvcPixelFormat.MJPEG) 0L else 1L },
        { kotlin.math.abs(it.width.toLong() * it.height - 2073600L) },
        { -(it.width.toLong() * it.height) },
    ))
}
