/*
 * Renders one channel's talk chip inside a row, taking its name, talk permission, selection,
 * live-talk and TX video state from AppState and wiring its toggle and solo gestures to the view
 * model. The callbacks are wrapped in remember so recomposition passes the same lambda instances
 * while the view model and channel stay the same. Modifier.weight(1f) gives each chip an equal
 * share of the row's width.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.talkSelectionLocked
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaYellow
import pl.meldador.intercom.video.txVideoChannels

@Composable
internal fun RowScope.ChannelGridContent(
    state: AppState,
    viewModel: IntercomViewModel,
    channel: String,
) {
                                val name = state.channelNames[channel]
                                val perm = state.permissions[channel]
                                // A channel with no permissions entry gets a null perm, so
                                // talkAllowed is false and the chip is disabled.
                                val talkAllowed = perm?.talk == true
                                val selected = state.selectedTalkChannels.contains(channel)
                                val isActive = state.activeTalkChannels.contains(channel)
                                val showTxVideoIndicator = state.txVideoChannels.contains(channel)
                                // Red while the channel is actively talking, yellow otherwise; it
                                // is the same test as isActive.
                                val indicatorColor =
                                    if (state.activeTalkChannels.contains(channel)) AjaRed else AjaYellow
                                // soloStop takes no channel argument, so one remembered reference
                                // keyed only on the view model serves every chip.
                                val onSoloStop = remember(viewModel) { viewModel::soloStop }
                                ChannelChip(
                                    channel = channel,
                                    label = name,
                                    enabled = talkAllowed,
                                    selected = selected,
                                    active = isActive,
                                    activeColor = indicatorColor,
                                    showTxVideoIndicator = showTxVideoIndicator,
                                    onToggle = remember(viewModel, channel) {
                                        { viewModel.toggleTalk(channel) }
                                    },
                                    onSoloStop = onSoloStop,
                                    talkSelectionLocked = state.userConfig.talkSelectionLocked,
                                    modifier = Modifier.weight(1f),
                                    onSoloStart = remember(viewModel, channel) {
                                        { viewModel.soloStart(channel) }
                                    },
                                )
}
