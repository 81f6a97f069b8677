/*
 * Draws the stage's talk control: a rounded panel that combines the PTT label, a status line, the
 * talk targets, an optional video background and a mic level ring. Gestures run in a pointerInput
 * coroutine keyed only on enabled, so the callbacks are read through rememberUpdatedState holders
 * and the latest lambdas are used without restarting the gesture loop. The mic reading arrives as
 * a State and is read inside drawBehind, so level changes only redraw; its serverConfirmed flag
 * goes through derivedStateOf for the status text. Overlays such as the pin, the video buttons and
 * the release button sit in the outer Box, outside the clipped and dimmed stage.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.runtime.MicVuReading
import pl.meldador.intercom.ui.theme.AjaAmber
import pl.meldador.intercom.ui.theme.AjaGreen
import pl.meldador.intercom.ui.theme.AjaInk
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanelRaised
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaYellow
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.VideoSourceInfo

/**
 * Shared by clip and border, so the border follows the same rounded outline the content is clipped
 * to.
 */
private val PttShape = RoundedCornerShape(18.dp)

/**
 * The stage's PTT: a tap toggles the latch, a hold talks until release ([onPttPress] then
 * [onPttRelease]). With [mainVideo] the stage shows that source, with entries to fullscreen and
 * presence. A mic VU ring shows while talking.
 */
@Composable
fun PttButton(
    enabled: Boolean,
    latched: Boolean,
    active: Boolean,
    micVuLevel: State<MicVuReading>,
    micBlocked: Boolean,
    talkLabels: List<String>,
    onLatchToggle: () -> Unit,
    onSoloStop: () -> Unit,
    onPttPress: () -> Unit,
    onPttRelease: () -> Unit,
    mainVideo: VideoSourceInfo?,
    selfVideoActive: Boolean,
    selfVideoExpanded: Boolean,
    showSoloStop: Boolean,
    videoPinned: Boolean,
    onVideoFullscreen: () -> Unit,
    onPresenceOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured here and passed into the gesture handler, because the pointerInput block is not a
    // composable and cannot read composition locals.
    val haptics = LocalHapticFeedback.current
    // Without these holders, the gesture coroutine, which restarts only when enabled changes,
    // would keep calling the callbacks from the composition that started it.
    val currentLatchToggle = rememberUpdatedState(onLatchToggle)
    val currentPttPress = rememberUpdatedState(onPttPress)
    val currentPttRelease = rememberUpdatedState(onPttRelease)
    // Derived, so VU level changes do not recompose the button; only the draw phase reads them.
    val serverConfirmed = remember(micVuLevel) { derivedStateOf { micVuLevel.value.serverConfirmed } }.value
    // The first matching case wins: a blocked mic hides everything else, and no selected channel
    // beats talking. For example, active with empty talkLabels shows the select-channel text. When
    // idle with channels selected, status is null and no line is drawn.
    val status = when {
        micBlocked -> stringResource(R.string.ptt_audio_unavailable)
        talkLabels.isEmpty() -> stringResource(R.string.ptt_select_channel)
        // Talking, but the voice is not yet confirmed at the server.
        active && !serverConfirmed -> stringResource(R.string.ptt_waiting)
        active -> stringResource(R.string.ptt_transmitting)
        else -> null
    }
    // Talking wins over the latch, so a latched, active button is red, not amber.
    val accent = when {
        active -> AjaRed
        latched -> AjaAmber
        else -> AjaYellow
    }
    // An expanded self view counts as video even when selfVideoActive is false; then the
    // background turns to ink, but no renderer is drawn below.
    val showsVideo = mainVideo != null || selfVideoActive || selfVideoExpanded
    Box(modifier) {
        // The modifier order matters: the background, border and ring are drawn inside the clip,
        // and padding comes last, so it insets only the content while the ring uses the full size.
        // The stage stays fully opaque while active even if it is disabled.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .matchParentSize()
                .alpha(if (enabled || active) 1f else 0.5f)
                .clip(PttShape)
                .background(if (showsVideo) AjaInk else if (active) accent.copy(alpha = 0.3f) else AjaPanelRaised)
                .border(if (latched || active) 4.dp else 2.dp, accent, PttShape)
                .drawBehind {
                    // The VU ring is read at draw time, so level changes only redraw.
                    if (!active) return@drawBehind
                    // The reading happens inside the draw lambda, so only the draw phase
                    // subscribes to VU changes.
                    val vu = micVuLevel.value
                    // Clipping takes precedence over the unconfirmed state, so a clipping signal
                    // is red even before the server confirms the voice.
                    val color = when {
                        vu.clip -> AjaRed
                        !vu.serverConfirmed -> AjaAmber
                        else -> AjaGreen
                    }
                    val stroke = 6.dp.toPx()
                    val inset = 10.dp.toPx()
                    // The ring sits 10 dp in from every edge, so its box is 20 dp smaller in each
                    // direction; a 200 dp wide stage gives a 180 dp wide arc.
                    val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
                    // A faint full circle starting at 12 o'clock serves as the track behind the
                    // level arc.
                    drawArc(color.copy(alpha = 0.25f), -90f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
                    // The sweep is proportional to the clamped RMS level, running clockwise from
                    // the top; a level of 0.5 fills 180 degrees, down to 6 o'clock.
                    drawArc(color, -90f, 360f * vu.rmsLevel.coerceIn(0f, 1f), false, Offset(inset, inset), arcSize, style = Stroke(stroke))
                    // A 2-degree white tick marks the peak level; a peak of 0.25 starts it at 0
                    // degrees, which is 3 o'clock.
                    drawArc(Color.White, -90f + 360f * vu.peakLevel.coerceIn(0f, 1f), 2f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
                }
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    // Accessibility activation only toggles the latch, because hold-to-talk needs
                    // a pointer; returning true reports the action as handled.
                    if (enabled) onClick { currentLatchToggle.value(); true } else disabled()
                }
                .pointerInput(enabled) {
                    // When disabled, the block returns without a gesture loop, so touches are
                    // ignored until enabled changes and the block restarts.
                    if (!enabled) return@pointerInput
                    // Tap latches or unlatches; a hold past 280 ms talks until release.
                    awaitEachGesture {
                        handleFullscreenPttButtonGesture(haptics, currentLatchToggle, currentPttPress, currentPttRelease)
                    }
                }
                .padding(12.dp)
        ) {
            // Remote video takes priority, so when both are present the self preview is not drawn
            // here.
            if (mainVideo != null) {
                VideoRendererView(VideoRenderers.remote, Modifier.matchParentSize())
            } else if (selfVideoActive) {
                VideoRendererView(VideoRenderers.local, Modifier.matchParentSize())
            }
            // A blank display name falls back to the username.
            if (mainVideo != null) {
                Text(
                    mainVideo.displayName.ifBlank { mainVideo.username },
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.TopStart)
                )
            } else if (selfVideoActive) {
                Text(
                    stringResource(R.string.video_self_preview),
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.TopStart)
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The lock icon appears only while latched and takes the same accent colour as
                    // the label.
                    if (latched) Icon(Icons.Default.Lock, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
                    Text("PTT", color = accent, fontSize = 32.sp, fontWeight = FontWeight.Black)
                }
                if (status != null) {
                    Text(status, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                // Talk targets are joined with a middle dot and cut to two lines with an ellipsis.
                if (talkLabels.isNotEmpty()) {
                    Text(
                        talkLabels.joinToString(" · "),
                        color = AjaMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // Placed in the outer Box, so the pin is not clipped by the stage shape or dimmed by its
        // alpha.
        if (videoPinned) {
            Icon(
                Icons.Default.PushPin,
                contentDescription = null,
                tint = AjaYellow,
                modifier = Modifier.align(Alignment.TopStart).padding(start = 10.dp, top = 30.dp).size(16.dp)
            )
        }
        // The presence and fullscreen entries appear only with remote video; without it, neither
        // entry is shown on this control.
        if (mainVideo != null) {
            Row(Modifier.align(Alignment.TopEnd)) {
                IconButton(onClick = onPresenceOpen) {
                    Icon(Icons.Default.People, contentDescription = stringResource(R.string.presence_content_description), tint = Color.White)
                }
                IconButton(onClick = onVideoFullscreen) {
                    Icon(Icons.Default.Fullscreen, contentDescription = null, tint = Color.White)
                }
            }
        }
        // The release button is anchored to the bottom edge of the outer Box and calls onSoloStop
        // rather than any PTT callback.
        if (showSoloStop) {
            TextButton(onClick = onSoloStop, modifier = Modifier.align(Alignment.BottomCenter)) {
                Text(stringResource(R.string.release), color = AjaRed, fontWeight = FontWeight.Bold)
            }
        }
    }
}
