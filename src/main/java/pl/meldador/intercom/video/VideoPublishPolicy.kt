/*
 * Callers set intent with arm, setMode or disarm and report talk and transmit changes, then poll
 * desired to decide whether video should flow and runtime for the shown status.
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

/** Pure video publishing state machine. It owns mode, armed, talking and sending state
 *  and contains no Android capture objects. */
class VideoPublishPolicy {
    var armed: Boolean = false
        private set
    var mode: VideoPublishMode = VideoPublishMode.OFF
        private set
    var talking: Boolean = false
        private set
    var sending: Boolean = false
        private set
    var error: String = ""
        private set

    fun arm(next: VideoPublishMode, now: Long) {
        if (next == VideoPublishMode.OFF) return disarm()
        armed = true
        // Arming clears any earlier error so runtime can leave VIDEO_ERROR.
        error = ""
        mode = next
    }

    fun setMode(next: VideoPublishMode, now: Long) {
        if (next == VideoPublishMode.OFF) return disarm()
        mode = next
    }

    fun setTalking(next: Boolean, now: Long) {
        if (next == talking) return
        talking = next
    }

    fun setSending(next: Boolean) {
        sending = next
    }

    fun fail(message: String, fatal: Boolean = false) {
        // The reset runs before the message is stored so the error survives it; for example,
        // fail("", true) leaves mode OFF with the default error text.
        if (fatal) reset()
        error = message.ifBlank { UiText.get(R.string.vc_video_error) }
    }

    fun clearError() {
        error = ""
    }

    fun disarm() = reset()

    /**
     * Talking is left alone, so a later FOLLOW_PTT arm picks up the current talk state.
     */
    private fun reset() {
        mode = VideoPublishMode.OFF
        armed = false
        sending = false
        error = ""
    }

    fun desired(now: Long): Boolean = armed && mode != VideoPublishMode.OFF && when (mode) {
        VideoPublishMode.ALWAYS_ON -> true
        VideoPublishMode.FOLLOW_PTT -> talking
        VideoPublishMode.OFF -> false
    }

    /**
     * Branch order matters: an error wins even over an armed, sending policy.
     */
    fun runtime(): VideoRuntimeState = when {
        error.isNotEmpty() -> VideoRuntimeState.VIDEO_ERROR
        !armed || mode == VideoPublishMode.OFF -> VideoRuntimeState.VIDEO_OFF
        sending -> VideoRuntimeState.VIDEO_LIVE
        else -> VideoRuntimeState.VIDEO_ARMED
    }
}
