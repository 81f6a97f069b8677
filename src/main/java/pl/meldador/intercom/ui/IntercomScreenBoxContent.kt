/*
 * Lays out the main intercom screen at a fixed viewport size, shrinking it with a graphics layer
 * when the viewport scale is below one. A top bar, an optional connection alert, a listen channel
 * grid, the video stage, a divider and a talk channel grid are stacked in a column. A floating
 * PTTX control is drawn over that column. Its position comes from two layout callbacks: the root
 * box stores its own top-left in root coordinates, and the stage callback reads that value to turn
 * its own bounds into unscaled content coordinates. Every open or close flag is a hoisted
 * MutableState that the callbacks write and the caller observes.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.isIntercomAdmin

@Composable
internal fun BoxWithConstraintsScope.IntercomScreenBoxContent(
    isLandscape: Boolean,
    pttxRootTopLeftState: MutableState<Offset>,
    canSendPtxt: Boolean,
    state: AppState,
    connected: Boolean,
    viewModel: IntercomViewModel,
    settingsFocusVideoState: MutableState<Boolean>,
    settingsOpenState: MutableState<Boolean>,
    presenceOpenState: MutableState<Boolean>,
    audioRouteOpenState: MutableState<Boolean>,
    connectionDetailsOpenState: MutableState<Boolean>,
    density: Density,
    pttxButtonTopLeftState: MutableState<Offset?>,
    stageHasVideo: Boolean,
    stageAspectRatio: Float?,
    canTalk: Boolean,
    notificationHostState: SnackbarHostState,
    videoFullscreenState: MutableState<Boolean>,
    inlineSelfPipExpandedState: MutableState<Boolean>,
    camHintSeenState: MutableState<Boolean>,
    pttxOpenState: MutableState<Boolean>
) {
    // Delegating to the hoisted states means plain assignments in the callbacks below update the
    // caller's state objects, not local copies.
    var pttxRootTopLeft by pttxRootTopLeftState
    var settingsFocusVideo by settingsFocusVideoState
    var settingsOpen by settingsOpenState
    var presenceOpen by presenceOpenState
    var audioRouteOpen by audioRouteOpenState
    var connectionDetailsOpen by connectionDetailsOpenState
    var pttxButtonTopLeft by pttxButtonTopLeftState
    var pttxOpen by pttxOpenState

                    // The returned viewport supplies the width, height and scale used below, and
                    // is also handed to VideoStage.
                    val viewport = intercomContentViewport(
                        availableWidth = maxWidth,
                        availableHeight = maxHeight,
                        landscape = isLandscape
                    )
                    // requiredSize keeps the content at the viewport's size whatever constraints
                    // the parent passes, so the children always lay out at the same unscaled
                    // dimensions.
                    Box(
                        modifier = Modifier
                            .requiredSize(
                                width = viewport.width,
                                height = viewport.height
                            ).then(
                                if (viewport.scale < 1f) {
                                    // The layer only ever shrinks the content; a scale of 1 or
                                    // more leaves it drawn at its laid-out size.
                                    Modifier.graphicsLayer(
                                        scaleX = viewport.scale,
                                        scaleY = viewport.scale
                                    )
                                } else {
                                    Modifier
                                }
                            ).onGloballyPositioned { coordinates ->
                                val bounds = coordinates.boundsInRoot()
                                // Because this callback comes after the graphics layer in the
                                // chain, the stored top-left is where the scaled content actually
                                // appears on screen. The stage calculation uses it as its origin.
                                pttxRootTopLeft = bounds.topLeft
                            }
                    ) {
                        Column(Modifier.fillMaxSize()) {
                            // Opening settings from the top bar clears the video-focus flag first,
                            // so settings open without the video focus that VideoStage can
                            // request.
                            CompactTopBar(
                                state = state,
                                onOpenSettings = {
                                    settingsFocusVideo = false
                                    settingsOpen = true
                                },
                                onOpenPtxt = if (
                                    state.listeningChannels.isNotEmpty() ||
                                    state.isIntercomAdmin
                                ) {
                                    {
                                        // This opener exists only while the user listens to at
                                        // least one channel or is an intercom admin. Opening it
                                        // also marks PTTX messages as read in the view model.
                                        presenceOpen = true
                                        viewModel.markPttxRead()
                                    }
                                } else {
                                    // Passing null leaves CompactTopBar without a handler for this
                                    // action.
                                    null
                                },
                                onOpenAudioRoute = { audioRouteOpen = true },
                                onOpenConnectionDetails = {
                                    connectionDetailsOpen = true
                                }
                            )
                            // The alert is also shown while offline indication is active, even
                            // when the status itself is neither CONNECTING nor ERROR.
                            if (state.connectionStatus == ConnectionStatus.CONNECTING ||
                                state.connectionStatus == ConnectionStatus.ERROR ||
                                state.offlineIndicationActive
                            ) {
                                ConnectionAlertBar(
                                    status = state.connectionStatus,
                                    detail = state.connectionDetail,
                                    onRetry = viewModel::retry
                                )
                            }

                            // weight(1f) gives this column whatever height remains after the top
                            // bar and the optional alert.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                SectionLabel(stringResource(R.string.listen_section))
                                // Both grids iterate the same channel list; only the cell content
                                // differs between the listen and talk sections.
                                ChannelGrid(
                                    channels = state.channels,
                                    isLandscape = isLandscape
                                ) { channel ->
                                    ChannelGridCell(channel, state, viewModel)
                                }

                                // The stage takes the height that is left inside the column after
                                // the labels, both grids and the divider.
                                BoxWithConstraints(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxWidth()
                                        .onGloballyPositioned { coordinates ->
                                            // Place the PTTX button at the stage's bottom-right corner,
                                            // in unscaled content coordinates.
                                            val bounds = coordinates.boundsInRoot()
                                            // Inset and button size are converted at the unscaled
                                            // density, which matches the unscaled content space
                                            // the offset is expressed in.
                                            val paddingPx = with(density) {
                                                VIDEO_ACTION_BOTTOM_INSET.toPx()
                                            }
                                            val buttonPx = with(density) {
                                                VIDEO_ACTION_BUTTON_SIZE.toPx()
                                            }
                                            // For example, with a scale of 0.5, a root left edge
                                            // at 100 px and a stage right edge at 400 px in root
                                            // coordinates, the content-space right edge is (400 -
                                            // 100) / 0.5 = 600 px.
                                            val contentRight =
                                                (bounds.right - pttxRootTopLeft.x) /
                                                    viewport.scale
                                            val contentBottom =
                                                (bounds.bottom - pttxRootTopLeft.y) /
                                                    viewport.scale
                                            // Subtracting the inset and the button size puts the
                                            // button's top-left so that the button itself sits
                                            // inside the stage's bottom-right corner. With a right
                                            // edge of 600 px, an inset of 16 px and a button of 48
                                            // px, x comes out at 536.
                                            pttxButtonTopLeft = Offset(
                                                x = contentRight - paddingPx - buttonPx,
                                                y = contentBottom - paddingPx - buttonPx
                                            )
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // VideoStage gets the state holders themselves, so it can open
                                    // presence or settings, toggle fullscreen and the self
                                    // preview, and record that the camera hint was seen.
                                    VideoStage(
                                        state = state,
                                        stageHasVideo = stageHasVideo,
                                        stageAspectRatio = stageAspectRatio,
                                        viewport = viewport,
                                        canTalk = canTalk,
                                        viewModel = viewModel,
                                        connected = connected,
                                        notificationHostState = notificationHostState,
                                        videoFullscreenState = videoFullscreenState,
                                        presenceOpenState = presenceOpenState,
                                        inlineSelfPipExpandedState = inlineSelfPipExpandedState,
                                        settingsFocusVideoState = settingsFocusVideoState,
                                        settingsOpenState = settingsOpenState,
                                        camHintSeenState = camHintSeenState
                                    )
                                }
                                // A half-transparent outline colour separates the stage from the
                                // talk section.
                                HorizontalDivider(
                                    color = MaterialTheme.colorScheme.outline
                                        .copy(alpha = 0.5f)
                                )
                                SectionLabel(stringResource(R.string.talk_section))
                                ChannelGrid(
                                    channels = state.channels,
                                    isLandscape = isLandscape
                                ) { channel ->
                                    ChannelGridContent(state, viewModel, channel)
                                }
                            }
                        }
                        // The control stays hidden until the stage has been measured once, because
                        // the offset starts as null. It is also hidden when the user cannot send
                        // PTTX messages.
                        if (canSendPtxt && pttxButtonTopLeft != null) {
                            // The control fills the root box, so the offset is read in the same
                            // unscaled content space as the computed top-left. While disconnected
                            // it is shown as inactive.
                            PttxControl(
                                presets = localizedPttxPresets(state.pttxPresets),
                                isActive = connected,
                                onTap = { pttxOpen = true },
                                onSendPreset = viewModel::sendPttxPreset,
                                offset = pttxButtonTopLeft,
                                size = VIDEO_ACTION_BUTTON_SIZE,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
}
