/*
 * Derives the quick camera toggle from AppState. It works out whether the user may publish video,
 * which channels video would go to, what label to show, whether to show a self preview, and which
 * command a tap sends. Every value is recomputed from the current state on each read.
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand

val AppState.canPublishVideo: Boolean
    get() = canUseCamera && permissions.values.any { it.videoTx }

val AppState.effectiveVideoTxChannels: List<String>
    get() = VideoRoutingPolicy.effectiveTxChannels(
        permissions = permissions,
        mode = videoTxRoutingMode,
        selectedTalkChannelIds = selectedTalkChannels,
        selectedVideoTxChannelIds = selectedVideoTxChannelIds,
    )

/**
 * Includes starting, so quickVideoCommand offers StopVideo while startup is still pending.
 */
val VideoUiState.ownVideoActive: Boolean
    get() = captureActive || publishing || starting

val AppState.quickVideoLabel: String
    get() = when {
        // Checked first, so missing permission shows CAM OFF even when the runtime state is live.
        !canPublishVideo -> "CAM OFF"
        video.runtimeState == VideoRuntimeState.VIDEO_LIVE -> "CAM LIVE"
        video.runtimeState == VideoRuntimeState.VIDEO_ARMED -> "CAM ON"
    video.runtimeState == VideoRuntimeState.VIDEO_ERROR -> UiText.get(R.string.vc_cam_error)
        else -> "CAM OFF"
    }

val AppState.showSelfPreview: Boolean
    get() = canPublishVideo && video.captureActive && video.runtimeState in setOf(
        VideoRuntimeState.VIDEO_ARMED,
        VideoRuntimeState.VIDEO_LIVE,
    )

// Only while live: the video channels in use that are still allowed by the current TX routing.
val AppState.txVideoChannels: Set<String>
    get() = if (video.publishing && video.captureActive && video.ownProducerId != null && video.runtimeState == VideoRuntimeState.VIDEO_LIVE) {
        // Example: effective channels [a, b] and in-use [b, c] give {b}.
        val allowed = effectiveVideoTxChannels.toSet()
        (video.effectiveVideoChannelIds ?: emptyList()).filter { it in allowed }.toSet()
    } else emptySet()

fun AppState.quickVideoCommand(): IntercomCommand? =
    when {
        !canPublishVideo -> null
        // Stop is checked before the channel list, so active video can still be stopped after
        // routing leaves no allowed channels.
        video.ownVideoActive -> IntercomCommand.StopVideo
        effectiveVideoTxChannels.isEmpty() -> null
        else -> IntercomCommand.StartVideo(video.publishSettings.request())
    }
