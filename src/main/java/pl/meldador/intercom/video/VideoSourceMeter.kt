/*
 * Wraps a capturer observer and passes every callback downstream unchanged. On each frame, it
 * first counts the frame, records its timestamp and refreshes the published format, using the
 * frame timestamps rather than the wall clock.
 */
package pl.meldador.intercom.video

import java.util.concurrent.atomic.AtomicLong
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

class VideoSourceMeter(
    private val downstream: CapturerObserver,
    private val device: String,
) : CapturerObserver {
    /**
     * Volatile, so readers on other threads see each newly assigned format.
     */
    @Volatile
    var format =
        VideoSourceFormat(
            device = device,
        )
        private set

    val totalFrames = AtomicLong()
    val lastFrameAtNs = AtomicLong()
    private var windowFrames = 0
    private var windowStartedNs: Long? = null

    override fun onCapturerStarted(success: Boolean) = downstream.onCapturerStarted(success)

    override fun onCapturerStopped() = downstream.onCapturerStopped()

    override fun onFrameCaptured(frame: VideoFrame) {
        val nowNs = frame.timestampNs
        totalFrames.incrementAndGet()
        lastFrameAtNs.set(nowNs)

        // The first frame only opens the window. Later frames are counted until at least one
        // second has passed. At that point, fps is the count divided by the elapsed time: 30
        // frames over 1.0 s gives 30.0, and the window restarts. Between updates, the previous fps
        // is carried over.
        val startedNs = windowStartedNs
        val fps =
            if (startedNs == null) {
                windowStartedNs = nowNs
                format.fps
            } else {
                windowFrames += 1
                val elapsedNs = nowNs - startedNs
                if (elapsedNs >= 1_000_000_000L) {
                    val measured = windowFrames * 1_000_000_000.0 / elapsedNs
                    windowFrames = 0
                    windowStartedNs = nowNs
                    measured
                } else {
                    format.fps
                }
            }

        // These metadata values become visible before the frame reaches WebRTC encoders.
        format =
            VideoSourceFormat(
                width = frame.rotatedWidth,
                height = frame.rotatedHeight,
                fps = fps,
                device = device,
            )
        // Forwarded last, after the metadata update.
        downstream.onFrameCaptured(frame)
    }
}
