/*
 * Renders one channel's mixer row in a lazy list and forwards each volume change tagged with that
 * row's channel id.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.meldador.intercom.model.AppState

@Composable
internal fun PresenceSheetChannelItem(
    scope: LazyItemScope,
    channelId: String,
    state: AppState,
    onSetChannelVolume: (String, Float) -> Unit,
) {
    PresenceChannelMixerRow(
        state = state,
        channelId = channelId,
        onVolumeChange = { value -> presenceSheetChannelVolume(onSetChannelVolume, channelId, value) },
    )
}

/**
 * Keeps the (id, value) argument order that onSetChannelVolume expects.
 */
private fun presenceSheetChannelVolume(onSet: (String, Float) -> Unit, channelId: String, value: Float) =
    onSet(channelId, value)
