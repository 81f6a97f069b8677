/*
 * Fans each incoming WebRTC frame out to every attached sink, in attach order, and tracks the
 * latest aspect ratio and frame counters. All entry points share one lock, so attach, detach and
 * clear never interleave with frame delivery.
 */
package pl.meldador.intercom.video

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class VideoRenderBridge : VideoSink {
    private val sinks = linkedMapOf<VideoSink, () -> Unit>()
    private val renderedFrames = AtomicLong()
    private val lastFrameAtNs = AtomicLong()
    val aspectRatio = MutableStateFlow<Float?>(null)

    @Synchronized
    fun attach(sink: VideoSink, onClear: () -> Unit = {}) {
        sinks[sink] = onClear
    }

    @Synchronized
    fun detach(sink: VideoSink) {
        sinks.remove(sink)
    }

    @Synchronized
    fun clear() {
        // Runs each clear callback but leaves the sinks attached.
        sinks.values.forEach { it() }
        aspectRatio.value = null
    }

    @Synchronized
    fun metrics(): VideoRendererMetrics = VideoRendererMetrics(
        attachedSinks = sinks.size,
        frames = renderedFrames.get(),
        lastFrameAtNs = lastFrameAtNs.get(),
    )

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        // 1280x720 gives about 1.78; zero-sized frames keep the previous ratio.
        if (w > 0 && h > 0) aspectRatio.value = w.toFloat() / h.toFloat()
        // Frames that arrive with no sinks update the ratio but are not counted.
        if (sinks.isNotEmpty()) {
            renderedFrames.incrementAndGet()
            lastFrameAtNs.set(frame.timestampNs)
        }
        sinks.keys.forEach { it.onFrame(frame) }
    }
}
