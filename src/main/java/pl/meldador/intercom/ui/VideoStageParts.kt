/*
 * Draws the video stage's own-camera preview, its message host and the CAM quick button, all
 * driven by shared singletons rather than passed-in objects. The preview box embeds a renderer
 * view bound to the local picture of VideoRenderers, and every renderer view reads the renderers'
 * context generation and context provider, so restarting the media engine rebuilds all of them
 * together. The CAM button turns the current AppState into a command with quickVideoCommand and
 * hands it to IntercomRuntime.command. When that command would start the phone camera without
 * permission, it first runs a permission request whose result decides the command instead.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import pl.meldador.intercom.R
import androidx.core.content.ContextCompat
import org.webrtc.SurfaceViewRenderer
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.ui.theme.AjaInk
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanelRaised
import pl.meldador.intercom.ui.theme.AjaVideo
import pl.meldador.intercom.ui.theme.AjaVideoInk
import pl.meldador.intercom.video.VideoRenderBridge
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.ownVideoActive
import pl.meldador.intercom.video.quickVideoCommand
import pl.meldador.intercom.video.quickVideoLabel

/**
 * Own camera picture in the stage's bottom-right corner, [maxHeight] above the container's bottom
 * and [rightInset] from its right edge. A tap switches between thumbnail and enlarged preview.
 */
@Composable
fun BoxScope.SelfPreviewPip(
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    showVideo: Boolean,
    maxHeight: Dp,
    rightInset: Dp,
    modifier: Modifier = Modifier,
) {
    // One shape serves both clip and border, so the 1 dp outline follows the same 10 dp rounded
    // corners that clip the video.
    val shape = RoundedCornerShape(10.dp)
    // The inner box aligns to the bottom-end of this outer box, so the caller's modifier decides
    // the area the preview sits in.
    Box(modifier) {
        // Size is 64×86 dp as a thumbnail and 120×160 dp expanded, and the bottom padding is
        // maxHeight plus 8 dp (maxHeight 48 dp puts it 56 dp up). The click label names what a tap
        // will do, so an expanded preview is labelled with the thumbnail string.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = rightInset, bottom = maxHeight + 8.dp)
                .size(if (expanded) 120.dp else 64.dp, if (expanded) 160.dp else 86.dp)
                .clip(shape)
                .background(AjaInk)
                .border(1.dp, AjaVideo, shape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = stringResource(if (expanded) R.string.video_self_thumbnail else R.string.video_self_preview),
                    onClick = onToggleExpanded
                )
        ) {
            // With showVideo false the frame stays as an empty ink-coloured box and no renderer is
            // created or attached.
            if (showVideo) VideoRendererView(VideoRenderers.local, Modifier.matchParentSize())
        }
    }
}

/**
 * [bridge]'s picture through a WebRTC renderer, initialised with the renderers' EGL context and
 * built again when that context changes; detached and released when it leaves the screen. Nothing
 * shows while there is no context (the media engine is not started).
 */
@Composable
fun VideoRendererView(bridge: VideoRenderBridge, modifier: Modifier = Modifier) {
    // Collecting the generation as state recomposes this view each time the renderers publish a
    // new EGL context.
    val generation by VideoRenderers.contextGeneration.collectAsState()
    // Keying on the generation throws away the remembered context and the AndroidView of the
    // previous generation, so onRelease detaches and releases the old renderer and the factory
    // builds a new one on the fresh context.
    key(generation) {
        // The provider is read once per generation; a null provider or a null result leaves the
        // slot empty until the next generation arrives.
        val eglContext = remember { VideoRenderers.contextProvider?.invoke() }
        if (eglContext != null) {
            AndroidView(
                factory = { context ->
                    SurfaceViewRenderer(context).apply {
                        // The second init argument is null, so no renderer event callbacks are
                        // registered.
                        init(eglContext, null)
                        // The renderer joins the bridge together with a lambda that clears its
                        // current image, which gives the bridge a way to blank this surface.
                        bridge.attach(this) { clearImage() }
                    }
                },
                onRelease = { renderer ->
                    bridge.detach(renderer)
                    renderer.release()
                },
                modifier = modifier,
            )
        }
    }
}

/** Compact snackbar host at the top of the stage for transient and technical messages. */
@Composable
fun TechnicalNotificationHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the 12/6 dp padding is added after it; each snackbar
    // is capped at 560 dp wide so it stays compact on wide screens.
    SnackbarHost(hostState, modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { data ->
        Snackbar(
            snackbarData = data,
            containerColor = AjaPanelRaised,
            contentColor = Color.White,
            modifier = Modifier.widthIn(max = 560.dp)
        )
    }
}

/**
 * The CAM button: a tap starts or stops the own camera, a long press opens the video settings.
 * Until [hintSeen], a hint about the long press shows above it; tapping the hint dismisses it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoQuickControl(
    state: AppState,
    connected: Boolean,
    onOpenSettings: () -> Unit,
    hintSeen: Boolean,
    onCamHintSeen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same 12 dp shape rounds both the hint bubble and the button.
    val shape = RoundedCornerShape(12.dp)
    // Whether own video is active picks the button fill and the label colour, AjaVideo/AjaVideoInk
    // when on and AjaPanelRaised/AjaMuted when off.
    val on = state.video.ownVideoActive
    val context = LocalContext.current
    // The result callback reads IntercomRuntime.state.value rather than the captured state, so on
    // a grant the command is worked out again from the state at the time the dialog closes. A
    // denial sends VideoCameraPermissionDenied, and a null command sends nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val command = if (granted) IntercomRuntime.state.value.quickVideoCommand() else IntercomCommand.VideoCameraPermissionDenied
        command?.let(IntercomRuntime::command)
    }
    // The column is end-aligned so the hint sits right-aligned directly above the button, 6 dp
    // apart.
    Column(modifier, horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The hint stays until the caller reports it seen; tapping it calls onCamHintSeen.
        if (!hintSeen) {
            Text(
                stringResource(R.string.cam_long_press_hint),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .widthIn(max = 220.dp)
                    .clip(shape)
                    .background(AjaVideo.copy(alpha = 0.85f))
                    .clickable(role = Role.Button, onClick = onCamHintSeen)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
        // A long press also marks the hint seen, so discovering settings that way hides it. A tap
        // with connected false sends nothing. The permission prompt appears only for a StartVideo
        // whose source type is not "usb_capture" while CAMERA is not granted, so a USB capture
        // start is sent at once without asking.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(VIDEO_CAMERA_CONTROL_WIDTH, VIDEO_CAMERA_CONTROL_HEIGHT)
                .clip(shape)
                .background(if (on) AjaVideo else AjaPanelRaised)
                .border(1.dp, AjaVideo, shape)
                .combinedClickable(
                    role = Role.Button,
                    onLongClick = {
                        onCamHintSeen()
                        onOpenSettings()
                    },
                    onClick = {
                        // Null means there is nothing to do (no rights or no TX channel). The phone
                        // camera asks for its permission first.
                        val command = if (connected) state.quickVideoCommand() else null
                        val askCamera = command is IntercomCommand.StartVideo && command.request.sourceType != "usb_capture" &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        if (askCamera) cameraPermission.launch(Manifest.permission.CAMERA) else command?.let(IntercomRuntime::command)
                    }
                )
        ) {
            // The label text comes from quickVideoLabel on the state, and only its colour depends
            // on whether own video is on.
            Text(
                state.quickVideoLabel,
                color = if (on) AjaVideoInk else AjaMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
