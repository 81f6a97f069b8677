/*
 * Renders one channel as a chip, deriving its talk, listen and missed-video indicators from the
 * shared AppState and sending its tap callbacks to the ViewModel. The callbacks check the
 * listening set captured at the last composition.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.listenSelectionLocked
import pl.meldador.intercom.ui.theme.AjaBlue
import pl.meldador.intercom.video.missedVideoOnChannel

/** Channel chip in the grid. */
@Composable
internal fun RowScope.ChannelGridCell(
    channel: String,
    state: AppState,
    viewModel: IntercomViewModel,
) {
    // A channel counts as talking when its entry in the audio-active map is non-empty; a missing
    // key counts as empty.
    val isTalking = state.audioActiveByChannel[channel].orEmpty().isNotEmpty()
    ChannelChip(
        channelId = channel,
        name = state.channelNames[channel],
        canListen = state.permissions[channel]?.listen == true,
        isListening = channel in state.listeningChannels,
        isFocused = false,
        accent = AjaBlue,
        isRemoteTalking = state.remoteTalkersByChannel[channel].orEmpty().isNotEmpty(),
        isTalking = isTalking,
        modifier = Modifier.weight(1f),
        listenSelectionLocked = state.userConfig.listenSelectionLocked,
        missedVideoCount = if (state.permissions[channel]?.videoRx == true &&
            state.permissions[channel]?.listen == true
        ) {
            // Missed video is counted only when the channel grants both video receive and listen.
            // A missing permission entry fails both checks and gives zero.
            missedVideoOnChannel(
                sources = state.video.sources,
                channelId = channel,
                autoOffChannels = state.videoAutoOffChannels,
                listening = state.listeningChannels,
                channelActivity = state.video.channelActivity,
            )
        } else {
            0
        },
        onListenToggle = {
            viewModel.setListen(channel, channel !in state.listeningChannels)
        },
        onListenOrAutoVideo = {
            if (channel in state.listeningChannels) {
                // When the channel is already listening, this action restores automatic video
                // instead of turning listen off.
                viewModel.restoreAutoVideo(channel)
            } else {
                viewModel.setListen(channel, true)
            }
        },
        onToggleAutoVideo = { viewModel.toggleAutoVideo(channel) },
    )
}
