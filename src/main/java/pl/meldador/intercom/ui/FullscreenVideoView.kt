package pl.meldador.intercom.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.ui.theme.AjaAmber
import pl.meldador.intercom.ui.theme.AjaInk
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaYellow
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.VideoViewMode

private val FullscreenPttShape = RoundedCornerShape(18.dp)

/**
 * The watched video over the whole screen with the system bars hidden: its name (prefixed when it
 * is the main video), "clear main" for an admin, and a bottom row with the PTT centred by
 * [FullscreenControlsGeometry.row] (a tap latches, a hold talks until release) beside the pin,
 * close-view and, when [onClose] is given, close-fullscreen controls.
 */
@Composable
internal fun FullscreenVideoView(
    state: AppState,
    viewModel: IntercomViewModel,
    canTalk: Boolean,
    onClose: (() -> Unit)?,
) {
    val view = LocalView.current
    DisposableEffect(view) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        AutoVideoFullscreenDisposable(controller)
    }
    val shown = state.video.sources.firstOrNull { it.producerId == state.video.selectedProducerId }?.takeIf { it.live }
    val isMain = shown != null && shown.producerId == state.video.mainProducerId
    val pinned = state.video.mode == VideoViewMode.PINNED
    val active = state.activeTalkChannels.isNotEmpty()
    val accent = when {
        active -> AjaRed
        state.latchGlobal -> AjaAmber
        else -> AjaYellow
    }
    val haptics = LocalHapticFeedback.current
    val currentLatchToggle = rememberUpdatedState<() -> Unit> { viewModel.setLatch(!state.latchGlobal) }
    val currentMomentaryStart = rememberUpdatedState(remember(viewModel) { IntercomMomentaryStartAction(viewModel) })
    val currentMomentaryStop = rememberUpdatedState(remember(viewModel) { IntercomMomentaryStopAction(viewModel) })

    BoxWithConstraints(Modifier.fillMaxSize().background(AjaInk)) {
        if (shown != null) {
            VideoRendererView(VideoRenderers.remote, Modifier.fillMaxSize())
            val name = shown.displayName.ifBlank { shown.username }
            Text(
                if (isMain) stringResource(R.string.video_main_prefix, name) else name,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.TopStart).padding(FullscreenControlsGeometry.margin)
            )
        }
        if (isMain && state.isIntercomAdmin) {
            TextButton(
                onClick = { viewModel.command(IntercomCommand.ClearMainVideo) },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) {
                Text(stringResource(R.string.video_clear_main), color = AjaYellow, fontWeight = FontWeight.Bold)
            }
        }
        // Each trailing control is a 48dp icon button.
        val cluster = 48.dp * (if (onClose != null) 3 else 2)
        val row = FullscreenControlsGeometry.row(maxWidth, cluster)
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(bottom = FullscreenControlsGeometry.margin)
                .height(FullscreenControlsGeometry.pttHeight)
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .padding(start = row.leading)
                    .size(row.pttWidth, FullscreenControlsGeometry.pttHeight)
                    .clip(FullscreenPttShape)
                    .background(if (active) accent.copy(alpha = 0.3f) else Color.Black.copy(alpha = 0.5f))
                    .border(if (state.latchGlobal || active) 4.dp else 2.dp, accent, FullscreenPttShape)
                    .semantics(mergeDescendants = true) {
                        role = Role.Button
                        if (canTalk) onClick { currentLatchToggle.value(); true } else disabled()
                    }
                    .pointerInput(canTalk) {
                        if (!canTalk) return@pointerInput
                        awaitEachGesture {
                            handleFullscreenPttButtonGesture(haptics, currentLatchToggle, currentMomentaryStart, currentMomentaryStop)
                        }
                    }
            ) {
                Text("PTT", color = accent, fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
            Row(Modifier.align(Alignment.CenterEnd).padding(end = FullscreenControlsGeometry.margin)) {
                // On: PinVideo; off: back to manual on the same source, so it stays shown.
                IconToggleButton(checked = pinned, onCheckedChange = {
                    viewModel.command(if (it) IntercomCommand.PinVideo else IntercomCommand.SetVideoMode(VideoViewMode.MANUAL))
                }) {
                    Icon(Icons.Default.PushPin, contentDescription = null, tint = if (pinned) AjaYellow else Color.White)
                }
                IconButton(onClick = { viewModel.command(IntercomCommand.CloseVideoView) }) {
                    Icon(Icons.Default.VideocamOff, contentDescription = stringResource(R.string.vu_close_view), tint = Color.White)
                }
                if (onClose != null) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.FullscreenExit, contentDescription = stringResource(R.string.fullscreen_close), tint = Color.White)
                    }
                }
            }
        }
    }
}
