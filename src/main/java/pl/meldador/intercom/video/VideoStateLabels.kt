/*
 * Turns publish modes and runtime states into display text, exposed to Java as static methods of
 * VideoPublishPolicyKt.
 */
@file:JvmName("VideoPublishPolicyKt")

package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

fun VideoPublishMode.label() = when (this) {
    VideoPublishMode.OFF -> UiText.get(R.string.vc_mode_off)
    VideoPublishMode.FOLLOW_PTT -> UiText.get(R.string.vc_mode_follow_ptt)
    VideoPublishMode.ALWAYS_ON -> UiText.get(R.string.vc_mode_always)
}

/**
 * Only the error label is localized; the other three are fixed strings.
 */
fun VideoRuntimeState.label(): String = when (this) {
    VideoRuntimeState.VIDEO_OFF -> "CAM OFF"
    VideoRuntimeState.VIDEO_ARMED -> "CAM ON"
    VideoRuntimeState.VIDEO_LIVE -> "CAM LIVE"
    VideoRuntimeState.VIDEO_ERROR -> UiText.get(R.string.vc_cam_error)
}
