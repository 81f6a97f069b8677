/*
 * Narrows channel id sets to those the permission map allows for video sending or receiving,
 * returning sorted, de-duplicated lists.
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.model.ChannelPermission
import pl.meldador.intercom.model.VideoTxRoutingMode

object VideoRoutingPolicy {
    fun effectiveTxChannels(
        permissions: Map<String, ChannelPermission>,
        mode: VideoTxRoutingMode,
        selectedTalkChannelIds: Set<String>,
        selectedVideoTxChannelIds: Set<String>,
    ): List<String> {
        // INDEPENDENT uses its own video selection; any other mode follows the talk selection.
        // Example: talk {c, a} with both allowed gives [a, c].
        val base = if (mode == VideoTxRoutingMode.INDEPENDENT) selectedVideoTxChannelIds else selectedTalkChannelIds
        // A channel with no permission entry counts as not allowed.
        return base
            .filter { id -> permissions[id]?.videoTx == true }
            .distinct()
            .sorted()
    }

    fun visibleRxChannels(
        sourceChannelIds: Collection<String>,
        permissions: Map<String, ChannelPermission>,
    ): List<String> = sourceChannelIds
        .filter { permissions[it]?.videoRx == true }
        .distinct()
        .sorted()

    fun canAutoSelect(
        sourceChannelIds: Collection<String>,
        permissions: Map<String, ChannelPermission>,
        listeningChannelIds: Set<String>,
        autoVideoChannelIds: Set<String>,
    ): Boolean = visibleRxChannels(sourceChannelIds, permissions).any {
        // True only when some visible channel is both listened to and marked for auto video.
        it in listeningChannelIds && it in autoVideoChannelIds
    }
}
