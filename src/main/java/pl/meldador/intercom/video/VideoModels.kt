package pl.meldador.intercom.video

private const val NO_HOLD = Long.MIN_VALUE / 2
const val VIDEO_AUTO_HOLD_MS = 3500L
const val VIDEO_AUTO_STABLE_MS = 1200L

/** Listened channels without the ones in [disabledByUser]. */
fun autoVideoChannels(listening: Set<String>, disabledByUser: Set<String>): Set<String> =
    listening.filterNot { it in disabledByUser }.toSet()

/** How many live video sources are announced on [channelId]. */
fun liveVideoCountForChannel(sources: List<VideoSourceInfo>, channelId: String): Int =
    sources.count { it.live && channelId in it.channelIds }

/**
 * How many video streams were missed on [channelId].
 *
 * Zero while the channel is listened to and not in [autoOffChannels];
 * otherwise the larger of the recorded channel activity and the live source count.
 */
fun missedVideoOnChannel(
    sources: List<VideoSourceInfo>,
    channelId: String,
    autoOffChannels: Set<String>,
    listening: Set<String> = setOf(channelId),
    channelActivity: Map<String, Int> = emptyMap(),
): Int {
    // The default listening set holds the channel, so only autoOffChannels membership decides
    // then.
    if (channelId in listening && channelId !in autoOffChannels) return 0
    val activity = channelActivity[channelId] ?: 0
    // Uses the larger value, not the sum: activity 2 with 3 live sources gives 3, not 5.
    return maxOf(activity, liveVideoCountForChannel(sources, channelId))
}

/** Whether [type] is a video or SFU session signaling message. */
fun isVideoSessionMessage(type: String): Boolean =
    type.startsWith("SFU_VIDEO_") ||
        type == "VIDEO_TX_SELECTION_STATE" ||
        type == "SFU_MAIN_VIDEO_CHANGED" ||
        type == "SFU_MAIN_VIDEO_CLEARED" ||
        type == "SFU_CONSUMER_CLOSED" ||
        type == "PROGRAM_AUDIO_REQUIRED" ||
        type == "SFU_PROGRAM_AUDIO_CLOSED"

/** True when [request] publishes a USB capture from the detached [deviceId]. */
fun detachedPublishedVideo(deviceId: String, request: VideoPublishRequest?): Boolean =
    request?.deviceId == deviceId && request.sourceType == "usb_capture"
