/*
 * Places the push-to-talk stage, the self-preview picture-in-picture, the notification host and
 * the quick camera control inside the caller's BoxWithConstraints. The stage is sized from
 * maxWidth, maxHeight and the viewport scale. Display flags are derived from AppState, and the
 * caller's MutableState holders become callbacks, so opening fullscreen, presence or settings only
 * flips those shared flags for the caller to act on. Callbacks are remembered so the same
 * instances reach PttButton between recompositions. The computed stage layout also sets the
 * preview's height limit and right inset.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.video.VideoViewMode
import pl.meldador.intercom.video.showSelfPreview

/**
 * This must run inside a BoxWithConstraints, because it reads maxWidth and maxHeight and uses
 * align and matchParentSize from that scope.
 */
@Composable
internal fun BoxWithConstraintsScope.VideoStage(
    state: AppState,
    stageHasVideo: Boolean,
    stageAspectRatio: Float?,
    viewport: ContentViewport,
    canTalk: Boolean,
    viewModel: IntercomViewModel,
    connected: Boolean,
    notificationHostState: SnackbarHostState,
    videoFullscreenState: MutableState<Boolean>,
    presenceOpenState: MutableState<Boolean>,
    inlineSelfPipExpandedState: MutableState<Boolean>,
    settingsFocusVideoState: MutableState<Boolean>,
    settingsOpenState: MutableState<Boolean>,
    camHintSeenState: MutableState<Boolean>,
) {
                        // Only a live source counts: this is null when no source matches the
                        // selected producer or the match is not live. If producer ids repeat, the
                        // first match wins.
                        val stageActiveVideo = state.video.sources.firstOrNull {
                            it.producerId == state.video.selectedProducerId
                        }?.takeIf { it.live }
                        // The PTT side is divided by the viewport scale, so at scale 2 the space
                        // reserved for it is half of VIDEO_STAGE_PTT_SIDE.
                        val videoStageLayout = videoStageSize(
                            width = maxWidth,
                            height = maxHeight,
                            displayed = stageHasVideo,
                            mediaAspectRatio = stageAspectRatio,
                            pttSide = VIDEO_STAGE_PTT_SIDE / viewport.scale,
                        )
                        // The stage's bottom edge when it is centred vertically, shifted by
                        // offsetY. With maxHeight 800, height 400 and offsetY 0, it is 600.
                        val stageBottomY = (maxHeight + videoStageLayout.height) / 2 + videoStageLayout.offsetY
                        // The stage actions are gated only by canTalk; the connection state is not
                        // checked at this point.
                        val stageActionsEnabled = canTalk
                        val latchGlobal = state.latchGlobal
                        // Talk counts as active when any channel is talking, whichever channels
                        // are selected.
                        val stageTalkActive = state.activeTalkChannels.isNotEmpty()
                        // The State object is passed on without reading its value here, so level
                        // changes recompose only the code that reads it, not this whole stage.
                        val micVuLevel = viewModel.micVuLevel.collectAsState()
                        // This is only reported while connected, so a disconnected client never
                        // shows the mic as blocked.
                        val voiceUnavailable = connected && (!state.audioRouteReady || !state.audioInputReady)
                        // A missing or blank channel name falls back to the channel id.
                        val selectedTalkLabels = state.selectedTalkChannels.map { channel ->
                            state.channelNames[channel].orEmpty().ifBlank { channel }
                        }
                        // Keyed on state, so the lambda sees the current latchGlobal and flips it.
                        val stageLatch = remember(viewModel, state) {
                            {
                                // For example, with latchGlobal true, a tap calls setLatch(false).
                                if (state.latchGlobal) viewModel.setLatch(false) else viewModel.setLatch(true)
                            }
                        }

                        // These are remembered so PttButton gets the same callback instance across
                        // recompositions.
                        val stageSoloStop = remember(viewModel) { viewModel::soloStop }

                        val stagePttRelease = remember(viewModel) { viewModel::momentaryStop }
                        val stageSelfPreviewActive = state.showSelfPreview
                        // The solo stop control only shows when the live stage source is the main
                        // producer.
                        val stageShowLive = stageActiveVideo != null && stageActiveVideo.producerId == state.video.mainProducerId
                        // Pinned is true only for the PINNED view mode; every other mode passes
                        // false.
                        val stagePinned = state.video.mode == VideoViewMode.PINNED
                        // This is remembered without keys, so it keeps writing to the holder
                        // passed in the first composition.
                        val stageOpenFullscreenVideo = remember {
                            {
                                videoFullscreenState.value = true
                            }
                        }

                        // Opening presence also marks PTTX messages as read.
                        val stageMarkPresenceOpen = remember(viewModel) {
                            {
                                presenceOpenState.value = true
                                viewModel.markPttxRead()
                            }
                        }

                        // selfVideoExpanded is always false here; expansion is handled by the
                        // SelfPreviewPip below.
                        PttButton(
                            enabled = stageActionsEnabled,
                            latched = latchGlobal,
                            active = stageTalkActive,
                            micVuLevel = micVuLevel,
                            micBlocked = voiceUnavailable,
                            talkLabels = selectedTalkLabels,
                            onLatchToggle = stageLatch,
                            onSoloStop = stageSoloStop,
                            onPttPress = remember(viewModel) { viewModel::momentaryStart },
                            onPttRelease = stagePttRelease,
                            mainVideo = stageActiveVideo,
                            selfVideoActive = stageSelfPreviewActive,
                            selfVideoExpanded = false,
                            showSoloStop = stageShowLive,
                            videoPinned = stagePinned,
                            onVideoFullscreen = stageOpenFullscreenVideo,
                            onPresenceOpen = stageMarkPresenceOpen,
                            modifier = Modifier
                                .size(videoStageLayout.width, videoStageLayout.height)
                                .offset(y = videoStageLayout.offsetY),
                        )

                        // The self preview PiP needs both a live stage video and self preview
                        // enabled.
                        if (stageActiveVideo != null && state.showSelfPreview) {
                            val selfPreviewExpanded = inlineSelfPipExpandedState.value
                            // The height limit is the space below the stage: maxHeight 800 with
                            // stageBottomY 600 gives 200. The right inset places the preview 8 dp
                            // inside the stage's right edge: maxWidth 400 with a stage width of
                            // 300 gives 58 dp.
                            SelfPreviewPip(
                                expanded = selfPreviewExpanded,
                                onToggleExpanded = {
                                    inlineSelfPipExpandedState.value = !inlineSelfPipExpandedState.value
                                },
                                showVideo = true,
                                maxHeight = maxHeight - stageBottomY,
                                rightInset = (maxWidth - videoStageLayout.width) / 2 + 8.dp,
                                modifier = Modifier.matchParentSize(),
                            )
                        }

                        // The notification host spans the full width at the top, drawn after the
                        // stage and the preview so it sits above them.
                        TechnicalNotificationHost(
                            hostState = notificationHostState,
                            modifier = Modifier.align(Alignment.TopCenter)
                                .fillMaxWidth(),
                        )

                        // Settings opens with the video section focused.
                        val openVideoSettings = remember {
                            {
                                settingsFocusVideoState.value = true
                                settingsOpenState.value = true
                            }
                        }

                        // The hint flag is read here and passed on as a plain value, so this stage
                        // recomposes when it changes.
                        val quickCamHintSeen = camHintSeenState.value
                        // The hint is hidden at once and also persisted through the view model.
                        val markCamHintSeen = remember(viewModel) {
                            {
                                camHintSeenState.value = true
                                viewModel.saveCamHintSeen()
                            }
                        }

                        // The end padding adds the action button size, the bottom inset and the
                        // stage gap, leaving that width clear at the right edge. The bottom
                        // padding matches the action inset.
                        VideoQuickControl(
                            state = state,
                            connected = connected,
                            onOpenSettings = openVideoSettings,
                            hintSeen = quickCamHintSeen,
                            onCamHintSeen = markCamHintSeen,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(
                                    end = VIDEO_ACTION_BUTTON_SIZE + VIDEO_ACTION_BOTTOM_INSET + VIDEO_STAGE_BOTTOM_GAP,
                                    bottom = VIDEO_ACTION_BOTTOM_INSET,
                                ),
                        )
}
