/*
 * Gates frames under one lock, so any frame forwarded before close() finishes before close()
 * returns.
 */
package pl.meldador.intercom.video

import org.webrtc.VideoFrame

/** Forwards only non-empty frames with strictly increasing timestamps until closed. */
internal class UvcFrameInput(private val forward: (VideoFrame) -> Unit) {
    /**
     * The first frame passes unless its timestamp is at or below half of Long.MIN_VALUE.
     */
    private var lastTimestampNs = Long.MIN_VALUE / 2
    private var closed = false

    @Synchronized
    fun onFrame(frame: VideoFrame) {
        if (closed || frame.buffer.width <= 0 || frame.buffer.height <= 0 || frame.timestampNs <= lastTimestampNs) {
            return
        }
        lastTimestampNs = frame.timestampNs
        forward(frame)
    }

    @Synchronized
    fun close() {
        closed = true
    }
}
