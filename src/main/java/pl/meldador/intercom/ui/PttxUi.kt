/*
 * Builds the Compose UI for quick text signals. A round button calls onTap on a quick release and
 * opens a gesture menu on a hold: up to five preset tiles with child tiles, a hold timer that
 * switches a tile into priority selection, priority markers and a preview card. PttxControl keeps
 * every gesture value in remembered state holders and passes the holders themselves to
 * awaitPttxGesture; the helpers below (hitTest, updateSelection, setHold, exitPriorityMode) read
 * and write those same holders. The layout geometry is recomputed on each composition from the
 * container size and is used both to draw the tiles and to hit-test them, so the two always match.
 * A bottom sheet sends custom text and edits or restores presets, an overlay shows incoming
 * messages and dismisses lower priorities after a delay, and two presence readouts show the last
 * and recent signals.
 */
package pl.meldador.intercom.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PTTX_COLOR_OPTIONS
import pl.meldador.intercom.model.PTTX_DEFAULT_PRIORITY
import pl.meldador.intercom.model.PTTX_HISTORY_PER_USER
import pl.meldador.intercom.model.PTTX_MAX_CUSTOM_LENGTH
import pl.meldador.intercom.model.PTTX_MAX_PRESET_LENGTH
import pl.meldador.intercom.model.PTTX_PRIORITIES
import pl.meldador.intercom.model.PTTX_PRIORITY_HOLD_MS
import pl.meldador.intercom.model.PttxGestureBounds
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxMessage
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.cleanPttxText
import pl.meldador.intercom.model.defaultPttxPresets
import pl.meldador.intercom.model.effectivePttxPriority
import pl.meldador.intercom.model.localizeDefaultPttxPresets
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.model.pttxBoundsContain
import pl.meldador.intercom.model.pttxBranchForHover
import pl.meldador.intercom.model.pttxPriorityMarkerRects
import pl.meldador.intercom.model.suggestPttxSpeak
import pl.meldador.intercom.ui.theme.AjaBlue
import pl.meldador.intercom.ui.theme.AjaCyan
import pl.meldador.intercom.ui.theme.AjaGreen
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel
import pl.meldador.intercom.ui.theme.AjaPanelRaised
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaYellow

/**
 * Maps a colour id to a theme colour. Any id not listed, including the "neutral" id the editor
 * gives empty child slots, falls back to AjaMuted.
 */
fun pttxColor(id: String) = when (id) {
    "yellow" -> AjaYellow
    "red" -> AjaRed
    "blue" -> AjaBlue
    "green" -> AjaGreen
    else -> AjaMuted
}

/**
 * Same ids as pttxColor, but returns a localised name; any other id gets the neutral label. It has
 * to be composable because stringResource only works during composition.
 */
@Composable
internal fun pttxColorLabel(color: String): String = stringResource(
    when (color) {
        "yellow" -> R.string.color_yellow
        "red" -> R.string.color_red
        "blue" -> R.string.color_blue
        "green" -> R.string.color_green
        else -> R.string.neutral
    }
)

/**
 * Builds a sendable preset for a child tile: the main preset's remaining fields, including its
 * children, are kept, and the child's colour, text, speak flag and default priority replace the
 * main ones. presetFor relies on this so a child hit yields a PttxPreset just like a main hit.
 */
private fun PttxPreset.withChild(child: PttxItem) = copy(
    color = child.color,
    text = child.text,
    speak = child.speak,
    defaultPriority = child.defaultPriority,
)

/**
 * The priority is normalised first, so any value that does not normalise to HIGH or MEDIUM shows
 * the low label.
 */
@Composable
fun pttxPriorityLabel(priority: String): String = stringResource(
    when (normalizePttxPriority(priority)) {
        "HIGH" -> R.string.pttx_priority_high
        "MEDIUM" -> R.string.pttx_priority_medium
        else -> R.string.pttx_priority_low
    }
)

/**
 * The accent follows the same normalisation: HIGH is red, MEDIUM yellow, anything else muted.
 * Markers, item summaries and the overlay header all take their priority colour from here.
 */
fun pttxPriorityAccent(priority: String): Color = when (normalizePttxPriority(priority)) {
    "HIGH" -> AjaRed
    "MEDIUM" -> AjaYellow
    else -> AjaMuted
}

/**
 * Untouched default presets follow the device language; edited ones stay as saved.
 */
@Composable
fun localizedPttxPresets(presets: List<PttxPreset>): List<PttxPreset> =
    localizeDefaultPttxPresets(presets, english = LocalConfiguration.current.locales[0].language == "en")

// The PTXT button with its gesture menu: preset and child tiles, a hold-to-prioritise
// progress bar, priority markers and a preview of the selected preset.
@Composable
fun PttxControl(
    presets: List<PttxPreset>,
    isActive: Boolean,
    onTap: () -> Unit,
    onSendPreset: (PttxPreset, String?) -> Unit,
    offset: Offset? = null,
    size: Dp = 72.dp,
    modifier: Modifier = Modifier
) {
    // Each gesture value is created as a state holder and also delegated to a local var. The
    // composable reads the var by name, while the pointer handler receives the holder and writes
    // to it from its own coroutine; remember keeps the holders across recompositions.
    val gestureOpenState = remember { mutableStateOf(false) }
    var gestureOpen by gestureOpenState
    // Index of the main tile whose children are shown; -1 means no tile is expanded.
    val openMainIndexState = remember { mutableIntStateOf(-1) }
    var openMainIndex by openMainIndexState
    // Hover indexes use -1 for nothing under the pointer. updateSelection sets the main index only
    // for a main hit and the child index only for a child hit, so at most one of them is set at a
    // time.
    val hoverMainIndexState = remember { mutableIntStateOf(-1) }
    var hoverMainIndex by hoverMainIndexState
    val hoverChildIndexState = remember { mutableIntStateOf(-1) }
    var hoverChildIndex by hoverChildIndexState
    // Preset shown in the preview while not in priority mode. For a child it holds the merged
    // preset built by withChild.
    val hoverPresetState = remember { mutableStateOf<PttxPreset?>(null) }
    var hoverPreset by hoverPresetState
    // Filled by onSizeChanged. It is IntSize.Zero until the first layout pass reports a size, so
    // the geometry below is degenerate on that first frame.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Becomes true when a hold completes; it switches the preview to the held preset, dims the
    // other tiles, shows the markers and stops the hold timer.
    val priorityModeState = remember { mutableStateOf(false) }
    var priorityMode by priorityModeState
    val priorityPresetState = remember { mutableStateOf<PttxPreset?>(null) }
    var priorityPreset by priorityPresetState
    // priorityDefault is the held preset's normalised default. overridePriority stays null until
    // another level is picked, and effectivePttxPriority combines the two to choose the
    // highlighted marker.
    val priorityDefaultState = remember { mutableStateOf(PTTX_DEFAULT_PRIORITY) }
    var priorityDefault by priorityDefaultState
    val overridePriorityState = remember { mutableStateOf<String?>(null) }
    var overridePriority by overridePriorityState
    // Rect of the held tile; pttxPriorityMarkerRects places the markers around it.
    val priorityAnchorState = remember { mutableStateOf<PttxGestureBounds?>(null) }
    var priorityAnchor by priorityAnchorState
    // The tile that was held into priority mode. It decides which tile is drawn as the priority
    // target and is not changed by later hovering.
    val priorityHitState = remember { mutableStateOf(PttxEdgeHit()) }
    var priorityHit by priorityHitState
    // hitKey of the tile under the current hold, or -1. It is a key of the hold LaunchedEffect, so
    // moving onto another tile restarts the timer from zero.
    val holdHitKeyState = remember { mutableIntStateOf(-1) }
    var holdHitKey by holdHitKeyState
    // The hit belonging to holdHitKey, read once the timer completes to find the preset and rect.
    val holdHitState = remember { mutableStateOf(PttxEdgeHit()) }
    var holdHit by holdHitState
    // Runs from 0 to 1 over the hold delay and sets the width of the white progress bar.
    val holdProgressState = remember { mutableFloatStateOf(0f) }
    var holdProgress by holdProgressState
    // Haptics and density are read here because the pointer handler and the effect run outside
    // composition and cannot read composition locals.
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current

    // All layout is done in pixels: tile sizes are fixed in dp and converted with the current
    // density.
    val mainSizePx = with(density) { size.toPx() }
    val edgePaddingPx = with(density) { 8.dp.toPx() }
    val mainWidthPx = with(density) { 104.dp.toPx() }
    val childWidthPx = with(density) { 116.dp.toPx() }
    val gapPx = with(density) { 6.dp.toPx() }
    // Despite its name, this is the container's height, not the device screen's height.
    val screenHeightPx = containerSize.height.toFloat()
    val previewTopPx = with(density) { 12.dp.toPx() }
    // The menu starts below the preview card: 12dp + 92dp = 104dp from the top of the container.
    val menuTopPx = previewTopPx + with(density) { 92.dp.toPx() }
    // This holds the button's left x. Without an offset, the button's right edge sits 8dp from the
    // container's right edge; at density 2.75 and width 1080px that gives 1080 - 22 - 198 = 860px.
    val pttxRight = offset?.x ?: (containerSize.width - edgePaddingPx - mainSizePx)
    val pttxTop = offset?.y ?: (containerSize.height - edgePaddingPx - mainSizePx)
    // The menu may extend to 8dp above the container's bottom edge.
    val menuBottomPx = screenHeightPx - edgePaddingPx
    // Clamped at zero so a container shorter than the menu top cannot give a negative height.
    val availableHeightPx = (menuBottomPx - menuTopPx).coerceAtLeast(0f)
    val totalGapsPx = 4f * gapPx
    // Five slots and four gaps share the space, and the tile height is clamped to 44–54dp. At
    // density 1 and a height of 800px: available = 792 - 104 = 688, (688 - 24) / 5 = 132.8,
    // clamped to 54px.
    val mainHeightPx = ((availableHeightPx - totalGapsPx) / 5f)
        .coerceIn(with(density) { 44.dp.toPx() }, with(density) { 54.dp.toPx() })
    // With the numbers above the stack is 5 × 54 + 24 = 294px tall, and it is always sized for
    // five slots even when there are fewer presets.
    val stackHeightPx = mainHeightPx * 5f + totalGapsPx
    // Top at which the stack's bottom touches menuBottomPx, here 792 - 294 = 498. If the stack is
    // taller than the space, this falls above menuTopPx, so the bounds below are ordered with
    // coerceAtMost/coerceAtLeast; this keeps coerceIn from throwing on a minimum greater than its
    // maximum. A default button at y = 720 centres the stack at 609, which is clamped to 498.
    val lowestStackTopPx = menuBottomPx - stackHeightPx
    // Centre the main stack on the button, kept between the menu top and the bottom edge.
    val stackTopPx = (pttxTop + mainSizePx / 2f - stackHeightPx / 2f).coerceIn(
        menuTopPx.coerceAtMost(lowestStackTopPx),
        lowestStackTopPx.coerceAtLeast(menuTopPx)
    )
    // The stack's right edge is 8dp left of the button's left edge.
    val stackRightPx = pttxRight - edgePaddingPx
    // Only the first five presets get gesture tiles; later ones are listed only in the sheet. Tile
    // i starts i × (height + gap) below the stack top, e.g. 498 + 60 = 558 for i = 1.
    val mainRects = presets.take(5).indices.map { i ->
        val top = stackTopPx + i * (mainHeightPx + gapPx)
        PttxGestureBounds(
            stackRightPx - mainWidthPx,
            top,
            stackRightPx,
            top + mainHeightPx
        )
    }
    // Container size as floats, given to the marker layout and to the pointer handler.
    val containerWidthPx = containerSize.width.toFloat()
    val containerHeightPx = containerSize.height.toFloat()

    // Hold timer. Any change of the held tile or of priority mode cancels the running coroutine
    // and starts a new one, which first resets the progress.
    LaunchedEffect(holdHitKey, priorityMode) {
        holdProgress = 0f
        // No timer runs when nothing is held or priority mode is already on.
        if (holdHitKey < 0 || priorityMode) return@LaunchedEffect

        // Animates 0 to 1 over PTTX_PRIORITY_HOLD_MS and copies every frame into holdProgress. If
        // a key changes before the end, the coroutine is cancelled here and nothing below runs.
        val animatable = Animatable(0f)
        animatable.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = PTTX_PRIORITY_HOLD_MS.toInt())
        ) {
            holdProgress = value
        }
        // Checked again after the delay, because the delegated vars read the current state and the
        // pointer may have left or released meanwhile.
        if (holdHitKey >= 0 && !priorityMode) {
            // The hit is read once so the preset and rect below describe the same tile. The
            // geometry values are the ones captured by the composition that launched the effect.
            val hit = holdHit
            val targetPreset = presetFor(presets, hit)
            val targetRect = anchorRectFor(
                mainRects,
                presets,
                mainHeightPx,
                gapPx,
                menuTopPx,
                screenHeightPx,
                edgePaddingPx,
                childWidthPx,
                hit
            )
            // If the hit no longer matches a preset or a rect, nothing switches and only the
            // progress is reset.
            if (targetPreset != null && targetRect != null) {
                // Holding a tile for the full delay switches to priority selection for it.
                priorityPreset = targetPreset
                // Remembers which tile was held, so it stays highlighted while the pointer moves
                // on to the markers.
                priorityHit = hit
                priorityDefault = normalizePttxPriority(targetPreset.defaultPriority)
                // A new priority selection starts from the preset's default, so any earlier
                // override is cleared.
                overridePriority = null
                // The marker layout reads this anchor through priorityAnchorState.
                priorityAnchor = targetRect
                priorityMode = true
                // A long-press haptic tells the user the hold completed without their having to
                // look.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // Hides the progress bar once priority mode is on or the switch did not happen.
            holdProgress = 0f
        }
    }

    // Layers by zIndex: scrim 1, plain tiles 2, expanded or targeted tiles 3, children 4–5, the
    // button 5, progress bar 6, markers 7, preview 8.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { containerSize = it }
    ) {
        // The whole menu, scrim included, exists only while the gesture is open.
        if (gestureOpen) {
            // A dark scrim covers the container behind the menu.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.64f))
                    .zIndex(1f)
            )
            // In priority mode every tile except the chosen one is dimmed.
            val tileAlpha = { highlighted: Boolean ->
                if (priorityMode && !highlighted) 0.28f else 1f
            }
            // Highlighted when hovered or when it is the priority target; an expanded tile gets
            // the tinted glow and is raised above its neighbours.
            mainRects.forEachIndexed { index, rect ->
                val preset = presets[index]
                val hovered = hoverMainIndex == index
                val expanded = openMainIndex == index
                // Only a main-tile hit can make a main tile the priority target; a held child
                // leaves its main tile dimmed.
                val priorityTarget = priorityMode && priorityHit.isMain && priorityHit.mainIndex == index
                // Arguments are positional: label, colour id, selected, and the glow flag that
                // marks the expanded tile.
                PttxEdgeTile(
                    preset.text,
                    preset.color,
                    hovered || priorityTarget,
                    expanded,
                    Modifier
                        .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                        .size(with(density) { mainWidthPx.toDp() }, with(density) { mainHeightPx.toDp() })
                        .alpha(tileAlpha(priorityTarget))
                        .zIndex(if (!expanded && !priorityTarget) 2f else 3f)
                )
            }
            // The index is copied and checked against presets before the children are indexed
            // below.
            val expandedIndex = openMainIndex
            // childRects returns one rect per child of the same preset, so childIndex is always
            // valid for that preset's children list; an index beyond the laid-out tiles yields no
            // rects.
            if (expandedIndex >= 0 && expandedIndex < presets.size) {
                childRects(
                    mainRects,
                    presets,
                    mainHeightPx,
                    gapPx,
                    menuTopPx,
                    screenHeightPx,
                    edgePaddingPx,
                    childWidthPx,
                    openMainIndex
                ).forEachIndexed { childIndex, rect ->
                    val item: PttxItem = presets[openMainIndex].children[childIndex]
                    // A child is the target only if both its main index and child index match the
                    // held hit.
                    val priorityTarget = priorityMode && priorityHit.isChild &&
                        priorityHit.mainIndex == openMainIndex &&
                        priorityHit.childIndex == childIndex
                    // Hovered children are shown as selected; children never get the glow flag.
                    PttxEdgeTile(
                        item.text,
                        item.color,
                        hoverChildIndex == childIndex || priorityTarget,
                        false,
                        Modifier
                            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                            .size(with(density) { childWidthPx.toDp() }, with(density) { mainHeightPx.toDp() })
                            .alpha(tileAlpha(priorityTarget))
                            .zIndex(if (priorityTarget) 5f else 4f)
                    )
                }
            }
            // Progress bar, shown only while counting and above 1% so a fresh or reset timer draws
            // nothing.
            if (!priorityMode && holdProgress > 0.01f) {
                // The bar uses the same rect as the held tile, whether main or child.
                val anchor = anchorRectFor(
                    mainRects,
                    presets,
                    mainHeightPx,
                    gapPx,
                    menuTopPx,
                    screenHeightPx,
                    edgePaddingPx,
                    childWidthPx,
                    holdHit
                )
                if (anchor != null) {
                    // Its width is progress × tile width, e.g. 0.5 × 104px = 52px at density 1,
                    // and it sits on the tile's bottom 3dp.
                    val anchorWidthPx = anchor.right - anchor.left
                    Box(
                        modifier = Modifier
                            .offset {
                                IntOffset(
                                    anchor.left.roundToInt(),
                                    (anchor.bottom - with(density) { 3.dp.toPx() }).roundToInt()
                                )
                            }
                            .size(with(density) { (holdProgress * anchorWidthPx).toDp() }, 3.dp)
                            .background(Color.White.copy(alpha = 0.85f))
                            .zIndex(6f)
                    )
                }
            }
            // Markers only exist in priority mode; the one equal to the effective priority is
            // drawn as current.
            if (priorityMode) {
                // The override wins when set; otherwise the preset's default is highlighted.
                val activePriority = effectivePttxPriority(overridePriority, priorityDefault)
                // Markers are laid out from the held tile's rect and the container's size. With no
                // anchor the list is empty and nothing is drawn.
                priorityMarkers(priorityAnchorState, containerWidthPx, containerHeightPx).forEach { (level, rect) ->
                    PttxPriorityMarker(
                        level,
                        level == activePriority,
                        Modifier
                            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                            .size(
                                with(density) { (rect.right - rect.left).toDp() },
                                with(density) { (rect.bottom - rect.top).toDp() }
                            )
                            .zIndex(7f)
                    )
                }
            }
            // In priority mode the preview keeps the held preset; otherwise it follows the hover.
            // Null shows the drag hint.
            val previewPreset = if (priorityMode) priorityPreset else hoverPreset
            // Outside priority mode the label is null, so the preview falls back to the
            // release-to-send text.
            val previewLabel = if (priorityMode) {
                if (overridePriority != null) {
                    // The !! is needed because a delegated var cannot be smart-cast; the null
                    // check just above covers it.
                    stringResource(R.string.pttx_priority) + ": " + pttxPriorityLabel(overridePriority!!)
                } else {
                    stringResource(R.string.pttx_priority_pick_hint)
                }
            } else {
                null
            }
            // The preview is centred at the top, 12dp down, on the highest layer.
            PttxEdgePreview(
                previewPreset,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, previewTopPx.roundToInt()) }
                    .zIndex(8f),
                previewLabel
            )
        }

        // The button is drawn last and stays at the top-left point computed above, zIndex 5.
        Surface(
            modifier = Modifier
                .offset { IntOffset(pttxRight.roundToInt(), pttxTop.roundToInt()) }
                .size(size)
                .zIndex(5f)
                .pointerInput(isActive, presets, containerSize, offset) {
                    // The keys restart this pointer handler when the button's inputs change; a quick
                    // release is a tap, a hold opens the gesture menu.
                    awaitEachGesture {
                        // Every state holder and every geometry value is handed over here. Values
                        // that are not state are captured when the handler starts and are
                        // refreshed only when one of the pointerInput keys restarts it.
                        awaitPttxGesture(
                            onTap, isActive, haptics, pttxRight, pttxTop, onSendPreset,
                            gestureOpenState, openMainIndexState, hoverMainIndexState, hoverChildIndexState,
                            hoverPresetState, priorityModeState, priorityPresetState, priorityAnchorState,
                            priorityHitState, overridePriorityState, holdHitState, holdHitKeyState,
                            holdProgressState, containerWidthPx, containerHeightPx, priorityDefaultState,
                            presets, mainRects, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx,
                            childWidthPx,
                        )
                    }
                },
            shape = CircleShape,
            color = if (gestureOpen) AjaBlue else AjaPanelRaised,
            contentColor = if (gestureOpen) Color.Black else Color.White,
            shadowElevation = 8.dp,
            border = if (gestureOpen) BorderStroke(2.dp, AjaMuted) else null
        ) {
            // Shows the PTXT label, plus a small gesture caption while the menu is open.
            Box(contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PTXT", fontWeight = FontWeight.Black, fontSize = 16.sp)
                    if (gestureOpen) {
                        Text(stringResource(R.string.pttx_gesture), fontSize = 8.sp)
                    }
                }
            }
        }
    }
}

// Lays the child tiles out in a column left of the main tile, centred on it and kept within the vertical limits.
private fun childRects(
    mainBounds: List<PttxGestureBounds>,
    presets: List<PttxPreset>,
    itemHeight: Float,
    gap: Float,
    minTop: Float,
    maxBottom: Float,
    childGap: Float,
    childWidth: Float,
    mainIndex: Int,
): List<PttxGestureBounds> {
    // Nothing is laid out when the index has no main rect (a preset beyond the first five, for
    // example) or no preset.
    val main = mainBounds.getOrNull(mainIndex) ?: return emptyList()
    val children = presets.getOrNull(mainIndex)?.children ?: return emptyList()
    // A preset without children has no column, so hitTest finds no child there.
    if (children.isEmpty()) return emptyList()
    // Two 54px children with a 6px gap take 2 × 54 + 6 = 114px; a single child has no gap.
    val totalHeight = children.size * itemHeight + (children.size - 1) * gap
    // Centres the column on the main tile: a tile from 498 to 552 gives (1050 - 114) / 2 = 468.
    val preferredTop = (main.top + main.bottom - totalHeight) / 2f
    // The column's bottom stays childGap above maxBottom, the same 8dp margin as the main stack:
    // 800 - 8 - 114 = 678.
    val maxTop = (maxBottom - childGap - totalHeight)
    // The bounds are ordered so coerceIn never sees a minimum above its maximum; when the column
    // is too tall, it is kept between maxTop and minTop.
    val minAllowed = minTop.coerceAtMost(maxTop)
    val top = preferredTop.coerceIn(minAllowed, maxTop.coerceAtLeast(minTop))
    // The column sits childGap left of the main tile. With a main left edge at 208, the right edge
    // is 200 and, at 116px wide, the left edge is 84.
    val right = main.left - childGap
    return children.indices.map { childIndex ->
        val childTop = top + childIndex * (itemHeight + gap)
        // Children have the same height as main tiles and are spaced by the same gap.
        PttxGestureBounds(right - childWidth, childTop, right, childTop + itemHeight)
    }
}

// Children of the expanded main tile take precedence over the main tiles themselves.
internal fun hitTest(
    presets: List<PttxPreset>,
    mainBounds: List<PttxGestureBounds>,
    activeMain: Int,
    itemHeight: Float,
    gap: Float,
    minTop: Float,
    maxBottom: Float,
    childGap: Float,
    childWidth: Float,
    point: Offset,
): PttxEdgeHit {
    // Children are tested only for a valid expanded index. The first rect containing the point
    // wins, and the result carries the main and child index.
    if (activeMain in presets.indices) {
        childRects(
            mainBounds, presets, itemHeight, gap, minTop, maxBottom, childGap, childWidth, activeMain
        ).forEachIndexed { childIndex, bounds ->
            if (pttxBoundsContain(bounds, point.x, point.y)) return PttxEdgeHit(activeMain, childIndex)
        }
        // The expanded main tile is tested before the others; the loop below would also find it.
        val main = mainBounds.getOrNull(activeMain)
        if (main != null && pttxBoundsContain(main, point.x, point.y)) return PttxEdgeHit(activeMain)
    }
    // Any main tile is tested next; a point outside every rect gives an empty hit.
    mainBounds.forEachIndexed { index, bounds -> if (pttxBoundsContain(bounds, point.x, point.y)) return PttxEdgeHit(index) }
    return PttxEdgeHit()
}

internal fun presetFor(presets: List<PttxPreset>, hit: PttxEdgeHit): PttxPreset? = when {
    // getOrNull on both levels turns stale indexes into null instead of an exception; a child hit
    // becomes a merged preset via withChild.
    hit.isChild -> presets.getOrNull(hit.mainIndex)?.children?.getOrNull(hit.childIndex)?.let { presets[hit.mainIndex].withChild(it) }
    hit.isMain -> presets.getOrNull(hit.mainIndex)
    else -> null
}

/**
 * Resets the three hover values together, so no highlight or preview is left behind.
 */
private fun clearSelection(
    selectedMain: MutableIntState,
    selectedChild: MutableIntState,
    selectedPreset: MutableState<PttxPreset?>,
) {
    // -1 is the "none" value for both hover indexes, matching the checks in the drawing code.
    selectedMain.intValue = -1
    selectedChild.intValue = -1
    selectedPreset.value = null
}

internal fun updateSelection(
    presets: List<PttxPreset>,
    mainBounds: List<PttxGestureBounds>,
    expandedMain: MutableIntState,
    itemHeight: Float,
    gap: Float,
    minTop: Float,
    maxBottom: Float,
    childGap: Float,
    childWidth: Float,
    selectedMain: MutableIntState,
    selectedChild: MutableIntState,
    selectedPreset: MutableState<PttxPreset?>,
    point: Offset,
) {
    // First hit test, against the expansion as it stood before this move.
    var hit = hitTest(
        presets, mainBounds, expandedMain.intValue, itemHeight, gap, minTop, maxBottom, childGap, childWidth, point
    )
    // For a main hit, pttxBranchForHover picks the tile to expand from its index and child count;
    // a negative result collapses the menu.
    if (hit.isMain) {
        val children = presets.getOrNull(hit.mainIndex)?.children ?: emptyList()
        val branch = pttxBranchForHover(hit.mainIndex, children.size)
        // State is written only on a change, so hovering over the already expanded tile leaves it
        // untouched.
        if (branch >= 0 && expandedMain.intValue != branch) {
            expandedMain.intValue = branch
        } else if (branch < 0 && expandedMain.intValue >= 0) {
            expandedMain.intValue = -1
        }
        // Test again so that freshly expanded children are taken into account.
        hit = hitTest(
            presets, mainBounds, expandedMain.intValue, itemHeight, gap, minTop, maxBottom, childGap, childWidth, point
        )
    } else if (expandedMain.intValue >= 0 && !hit.isMain && !hit.isChild) {
        // Collapse the children once the pointer leaves to the right of the expanded main tile.
        val bounds = mainBounds[expandedMain.intValue]
        // Moving left across the gap toward the children keeps them open; only leaving to the
        // right collapses them. This indexes mainBounds directly, so the expanded index must
        // belong to a laid-out tile.
        if (point.x > bounds.right) {
            expandedMain.intValue = -1
        }
    }
    // A child hit clears the main index, so the parent shows only its expanded glow and not the
    // selected style.
    selectedMain.intValue = if (hit.isMain) hit.mainIndex else -1
    selectedChild.intValue = if (hit.isChild) hit.childIndex else -1
    // The preview preset follows the final hit; with no hit it becomes null and the preview shows
    // the drag hint.
    selectedPreset.value = presetFor(presets, hit)
}

// Packs a hit into a single key: main tiles as multiples of ten, children as the following numbers.
private fun hitKey(hit: PttxEdgeHit): Int = when {
    // Main 2 gives 20; its child 0 gives 21 and child 1 gives 22. Keys stay distinct while a tile
    // has at most nine children; the editor saves at most two.
    hit.isChild -> hit.mainIndex * 10 + hit.childIndex + 1
    // Main 0 maps to 0, which still counts as a hold because only -1 means none.
    hit.isMain -> hit.mainIndex * 10
    else -> -1
}

/**
 * Gives the rect of a hit tile from the same layout used for drawing, or null when there is no hit
 * or the index has no rect.
 */
private fun anchorRectFor(
    mainBounds: List<PttxGestureBounds>,
    presets: List<PttxPreset>,
    itemHeight: Float,
    gap: Float,
    minTop: Float,
    maxBottom: Float,
    childGap: Float,
    childWidth: Float,
    hit: PttxEdgeHit,
): PttxGestureBounds? = when {
    hit.isChild -> childRects(
        mainBounds, presets, itemHeight, gap, minTop, maxBottom, childGap, childWidth, hit.mainIndex
    ).getOrNull(hit.childIndex)
    hit.isMain -> mainBounds.getOrNull(hit.mainIndex)
    else -> null
}

/**
 * holdHit is written first, so it already holds the new tile when the key change restarts the
 * timer. Setting the same tile again keeps the key, and the timer keeps running.
 */
internal fun setHold(holdHit: MutableState<PttxEdgeHit>, holdKey: MutableIntState, hit: PttxEdgeHit) {
    holdHit.value = hit
    holdKey.intValue = hitKey(hit)
}

/**
 * Leaves priority mode and clears the hold. priorityLevel is reset to PTTX_DEFAULT_PRIORITY and
 * priorityTarget to null, the same starting values PttxControl uses.
 */
internal fun exitPriorityMode(
    priorityMode: MutableState<Boolean>,
    priorityPreset: MutableState<PttxPreset?>,
    priorityAnchor: MutableState<PttxGestureBounds?>,
    priorityHit: MutableState<PttxEdgeHit>,
    priorityLevel: MutableState<String>,
    priorityTarget: MutableState<String?>,
    holdHit: MutableState<PttxEdgeHit>,
    holdKey: MutableIntState,
) {
    // Turning the mode off and setting the key to -1 restarts the hold effect, which resets the
    // progress and returns without starting a timer.
    priorityMode.value = false
    priorityPreset.value = null
    priorityAnchor.value = null
    priorityHit.value = PttxEdgeHit()
    priorityLevel.value = PTTX_DEFAULT_PRIORITY
    priorityTarget.value = null
    holdHit.value = PttxEdgeHit()
    holdKey.intValue = -1
}

/**
 * The call site passes the container's width and height as markerWidth and markerHeight. The
 * result pairs each priority level with its rect, and is empty while there is no anchor.
 */
internal fun priorityMarkers(
    priorityAnchor: MutableState<PttxGestureBounds?>,
    markerWidth: Float,
    markerHeight: Float,
): List<Pair<String, PttxGestureBounds>> =
    priorityAnchor.value?.let { pttxPriorityMarkerRects(it, markerWidth, markerHeight) } ?: emptyList()

/**
 * A selected tile gets a blue fill, a white 3dp border and is scaled up by 4%. A glowing tile (the
 * expanded one) gets its colour at 20% opacity and a white border but no scaling. Any other tile
 * gets the raised panel colour with a 2dp border in its own colour; selected wins over glow for
 * the fill.
 */
@Composable
private fun PttxEdgeTile(
    label: String,
    color: String,
    selected: Boolean,
    exclusiveGlow: Boolean,
    modifier: Modifier,
) {
    val tileColor = pttxColor(color)
    val container = if (selected) AjaBlue else if (exclusiveGlow) tileColor.copy(alpha = 0.20f) else AjaPanelRaised
    val elevation = if (selected || exclusiveGlow) 10.dp else 5.dp
    val border = if (selected || exclusiveGlow) Color.White else tileColor
    val borderWidth = if (selected || exclusiveGlow) 3.dp else 2.dp
    val scale = if (selected) 1.04f else 1f
    Surface(
        modifier.scale(scale),
        shape = RoundedCornerShape(16.dp),
        color = container,
        shadowElevation = elevation,
        border = BorderStroke(borderWidth, border),
    ) {
        // The label is uppercased at 10sp, up to three lines, and cut with an ellipsis so it fits
        // a 44–54dp tile.
        Row(Modifier.padding(horizontal = 7.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Text(
                label.uppercase(),
                fontWeight = FontWeight.Black,
                fontSize = 10.sp,
                lineHeight = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Preview card for a PTT preset; shows a hint when no preset is given.
@Composable
private fun PttxEdgePreview(
    preset: PttxPreset?,
    modifier: Modifier = Modifier,
    overrideHint: String? = null,
) {
    // The card is 280dp wide and at least 76dp tall, with its border taken from the preset's
    // colour or muted when there is none.
    val panel = AjaPanel.copy(alpha = 0.99f)
    // With no preset, only the drag hint is shown.
    val borderColor = if (preset == null) AjaMuted else pttxColor(preset.color)
    Surface(
        modifier = modifier
            .width(280.dp)
            .heightIn(min = 76.dp),
        shape = RoundedCornerShape(18.dp),
        color = panel,
        border = BorderStroke(3.dp, borderColor),
        shadowElevation = 12.dp,
    ) {
        if (preset == null) {
            Box(
                modifier = Modifier.padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.pttx_drag_hint),
                    color = AjaMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        preset.text.uppercase(),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // overrideHint replaces the release-to-send line; PttxControl passes the
                    // priority hint or the chosen level here.
                    Text(
                        overrideHint ?: stringResource(R.string.pttx_release_send),
                        color = AjaMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

// The current priority is highlighted with a tinted fill, a white border and label, and a slight scale-up.
@Composable
private fun PttxPriorityMarker(priority: String, current: Boolean, modifier: Modifier) {
    // The unselected colours come from the accent; the current marker turns its text and border
    // white.
    val accent = pttxPriorityAccent(priority)
    Surface(
        modifier = modifier.scale(if (current) 1.06f else 1f),
        shape = RoundedCornerShape(10.dp),
        color = if (current) accent.copy(alpha = 0.28f) else AjaPanel.copy(alpha = 0.99f),
        shadowElevation = if (current) 10.dp else 6.dp,
        border = BorderStroke(if (current) 3.dp else 2.dp, if (current) Color.White else accent),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Locale.ROOT keeps the uppercasing independent of the device language.
            Text(
                pttxPriorityLabel(priority).uppercase(Locale.ROOT),
                color = if (current) Color.White else accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}

/**
 * Bottom sheet for sending PTTx presets or custom text, with a preset editor
 * and a confirmation dialog for restoring the default presets.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PttxSheet(
    presets: List<PttxPreset>,
    enabled: Boolean,
    onSendPreset: (PttxPreset, String) -> Unit,
    onSendCustom: (text: String, speak: Boolean) -> Unit,
    onSavePresets: (List<PttxPreset>) -> Unit,
    onDismiss: () -> Unit,
) {
    // All sheet state is remembered here rather than in the content, so the editor and the reset
    // dialog, which are drawn outside the ModalBottomSheet, share it.
    val customTextState = remember { mutableStateOf("") }
    val customSpeakState = remember { mutableStateOf(false) }
    val selectedTabState = remember { mutableIntStateOf(0) }
    val editModeState = remember { mutableStateOf(false) }
    val editingIndexState = remember { mutableStateOf<Int?>(null) }
    val resetConfirmationOpenState = remember { mutableStateOf(false) }
    // Shared with the custom text field in the content so the effect below can focus it.
    val customTextFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Focus the custom text field and open the keyboard shortly after the sheet appears.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. If no keyboard controller is available, only focus
        // is requested.
        delay(250)
        customTextFocus.requestFocus()
        keyboard?.show()
    }
    // Dismissing the sheet calls onDismiss; the sheet does not remove itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = AjaPanel,
    ) {
        PttxSheetContent(
            enabled,
            onSendCustom,
            presets,
            onSavePresets,
            onSendPreset,
            customTextFocus,
            customTextState,
            customSpeakState,
            editModeState,
            selectedTabState,
            editingIndexState,
            resetConfirmationOpenState,
        )
    }

    // The editor appears when an index is set and still matches a preset. Saving replaces that
    // slot in a copy of the list, hands the whole list to onSavePresets and closes; the index
    // check covers a list that changed in the meantime.
    getEditingIndex(editingIndexState)?.let { index ->
        presets.getOrNull(index)?.let { preset ->
            PttxPresetEditor(
                index,
                preset,
                { edited ->
                    val updated = presets.toMutableList().apply {
                        if (index in indices) this[index] = edited
                    }
                    onSavePresets(updated)
                    setEditingIndex(editingIndexState, null)
                },
                onDismiss = { setEditingIndex(editingIndexState, null) },
            )
        }
    }
    // Confirming saves the full default list through onSavePresets; the sheet does not change its
    // own presets list.
    if (getResetConfirmationOpen(resetConfirmationOpenState)) {
        AlertDialog(
            onDismissRequest = { setResetConfirmationOpen(resetConfirmationOpenState, false) },
            containerColor = AjaPanel,
            title = { Text(stringResource(R.string.pttx_restore_defaults_title)) },
            text = { Text(stringResource(R.string.pttx_restore_defaults_warning)) },
            confirmButton = {
                Button(
                    onClick = {
                        onSavePresets(defaultPttxPresets())
                        setResetConfirmationOpen(resetConfirmationOpenState, false)
                    },
                ) { Text(stringResource(R.string.pttx_restore_defaults_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { setResetConfirmationOpen(resetConfirmationOpenState, false) }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Plain accessors for the sheet's state holders, used by the content and the dialogs.
 */
private fun getCustomText(state: MutableState<String>): String = state.value

private fun getCustomSpeak(state: MutableState<Boolean>): Boolean = state.value

private fun setCustomSpeak(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun getEditMode(state: MutableState<Boolean>): Boolean = state.value

private fun setEditMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEditingIndex(state: MutableState<Int?>): Int? = state.value

private fun getResetConfirmationOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setResetConfirmationOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Does nothing while disabled. The text is cleaned with the custom length limit; a null result
 * leaves the field as typed and sends nothing.
 */
internal fun sendCustom(
    enabled: Boolean,
    customTextState: MutableState<String>,
    onSendCustom: (text: String, speak: Boolean) -> Unit,
    customSpeakState: MutableState<Boolean>,
) {
    if (!enabled) return
    val text = cleanPttxText(getCustomText(customTextState), PTTX_MAX_CUSTOM_LENGTH)
    if (text != null) {
        // The speak flag is not reset after sending, so the next message uses the same setting.
        onSendCustom(text, getCustomSpeak(customSpeakState))
        // Clearing only after a successful send keeps rejected text in the field for the user to
        // correct.
        setCustomText(customTextState, "")
    }
}

// Sheet body: a send tab with the one-off text and a groups tab listing the presets, each with
// its editor and send button, and the restore-defaults button.
@Composable
private fun PttxSheetContent(
    enabled: Boolean,
    onSendCustom: (text: String, speak: Boolean) -> Unit,
    presets: List<PttxPreset>,
    onSavePresets: (List<PttxPreset>) -> Unit,
    onSendPreset: (PttxPreset, String) -> Unit,
    customTextFocus: FocusRequester,
    customTextState: MutableState<String>,
    customSpeakState: MutableState<Boolean>,
    editModeState: MutableState<Boolean>,
    selectedTabState: MutableIntState,
    editingIndexState: MutableState<Int?>,
    resetConfirmationOpenState: MutableState<Boolean>,
) {
    // Slot menu state lives here so it survives recomposition of the lazy item that uses it.
    val slotMenuOpen = remember { mutableStateOf(false) }
    val saveSlot = remember { mutableIntStateOf(0) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading and gesture help text are a single lazy item.
        item {
            Text(stringResource(R.string.pttx_subtitle), fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.pttx_gesture_help), color = AjaMuted, fontSize = 11.sp)
        }
        item {
            // The groups tab is the edit mode: rows open their editor there.
            TabRow(selectedTabIndex = getSelectedTab(selectedTabState), containerColor = AjaPanel) {
                // Tab 0 is sending and tab 1 is the groups list; choosing a tab also sets the edit
                // mode, which picks the body below.
                listOf(R.string.send, R.string.pttx_groups).forEachIndexed { tab, label ->
                    Tab(
                        selected = getSelectedTab(selectedTabState) == tab,
                        onClick = {
                            setSelectedTab(selectedTabState, tab)
                            setEditMode(editModeState, tab == 1)
                        },
                        text = { Text(stringResource(label)) },
                    )
                }
            }
        }
        // The send tab shows one item holding the custom text content.
        if (!getEditMode(editModeState)) {
            // The custom text field stays in the first tab, where the sheet opens and focuses it.
            item {
                // PttxItemContent is called with its arguments, and the value it returns is then
                // invoked with the item scope.
                PttxItemContent(
                    enabled, onSendCustom, customTextFocus, presets, onSavePresets,
                    customTextState, customSpeakState, slotMenuOpen, saveSlot,
                )(this)
            }
        } else {
            // Each preset is its own item. Editing sets the index that opens the editor in
            // PttxSheet, and sending uses the preset's normalised default priority.
            presets.forEachIndexed { index, preset ->
                item {
                    PttxPresetRow(
                        index,
                        preset,
                        onEdit = { setEditingIndex(editingIndexState, index) },
                        onSend = { onSendPreset(preset, normalizePttxPriority(preset.defaultPriority)) },
                        canSend = enabled,
                    )
                }
            }
            // Restoring defaults only opens the confirmation dialog; saving happens after it is
            // confirmed.
            item {
                OutlinedButton(
                    onClick = { setResetConfirmationOpen(resetConfirmationOpenState, true) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.pttx_restore_defaults)) }
            }
        }
    }
}

// Draws one preset with its colour bar, its edit area with item summaries,
// and its send button.
@Composable
private fun PttxPresetRow(index: Int, preset: PttxPreset, onEdit: () -> Unit, onSend: () -> Unit, canSend: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = AjaPanelRaised,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 5dp colour bar at least 142dp tall runs along the row's left edge.
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .heightIn(min = 142.dp)
                    .background(pttxColor(preset.color)),
            )
            // The whole text column is clickable and opens the editor; the send button beside it
            // stays a separate target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onEdit)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Presets are numbered from 1 to match the editor title.
                    Text(
                        "${index + 1}. ${preset.text}",
                        modifier = Modifier.weight(1f),
                        color = pttxColor(preset.color),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_whole_group), modifier = Modifier.size(18.dp), tint = AjaMuted)
                }
                // The main item summary is built from the preset's text, colour and speak flag.
                PttxItemSummary(PttxItem(preset.text, preset.color, preset.speak), stringResource(R.string.main_item))
                // The last child gets └ and the others ├; with two children the rows read ├ then
                // └.
                preset.children.forEachIndexed { childIndex, child ->
                    PttxItemSummary(child, (if (childIndex == preset.children.lastIndex) "└" else "├") + " " + stringResource(R.string.subitem_number, childIndex + 1))
                }
            }
            // Disabled while sending is disabled, but the row can still be edited.
            IconButton(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(48.dp),
                onClick = onSend,
                enabled = canSend,
            ) {
                Icon(Icons.Default.Send, contentDescription = null)
            }
        }
    }
}

// One summary row for a PTT item: label, text, speech marker, priority marks and color dot.
@Composable
private fun PttxItemSummary(
    item: PttxItem,
    label: String
) {
    // Labels sit in a fixed 78dp column so item texts line up across rows.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.width(78.dp),
            color = AjaMuted,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        // The text takes the remaining width on a single line, so the markers and the dot stay
        // visible.
        Text(
            item.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The speaker mark appears only for items that are read aloud.
        if (item.speak) Text("🔊", fontSize = 11.sp, modifier = Modifier.padding(horizontal = 5.dp))
        // HIGH shows "!!", MEDIUM shows "!", and low shows nothing.
        when (normalizePttxPriority(item.defaultPriority)) {
            "HIGH" -> Text(
                "!!",
                color = pttxPriorityAccent(item.defaultPriority),
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(end = 4.dp)
            )
            "MEDIUM" -> Text(
                "!",
                color = pttxPriorityAccent(item.defaultPriority),
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(end = 4.dp)
            )
        }
        // A 10dp dot in the item's colour ends the row.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(pttxColor(item.color), CircleShape)
        )
    }
}

// Dialog editing a preset's main item and its two child items.
@Composable
private fun PttxPresetEditor(
    index: Int,
    preset: PttxPreset,
    onChange: (PttxPreset) -> Unit,
    onDismiss: () -> Unit
) {
    // The drafts are keyed on the preset, so opening a different preset starts fresh drafts.
    var main by remember(preset) {
        mutableStateOf(PttxItem(preset.text, preset.color, preset.speak, preset.defaultPriority))
    }
    var child1 by remember(preset) {
        // A missing child becomes an empty draft with the "neutral" colour id.
        mutableStateOf(preset.children.getOrElse(0) { PttxItem("", "neutral") })
    }
    var child2 by remember(preset) {
        mutableStateOf(preset.children.getOrElse(1) { PttxItem("", "neutral") })
    }
    // Texts are cleaned with the preset length limit; a null result counts as empty.
    val cleanMain = cleanPttxText(main.text, PTTX_MAX_PRESET_LENGTH).orEmpty()
    val cleanChild1 = cleanPttxText(child1.text, PTTX_MAX_PRESET_LENGTH).orEmpty()
    // Cleaning runs on every recomposition, so the save button follows each keystroke.
    val cleanChild2 = cleanPttxText(child2.text, PTTX_MAX_PRESET_LENGTH).orEmpty()
    // Every item must use one of the known color ids.
    val colorsOk = listOf(main, child1, child2).all { item ->
        PTTX_COLOR_OPTIONS.any { it.id == item.color }
    }
    // Saving needs a main text and a known colour for every draft, empty ones included. Child 2
    // may only be set when child 1 is, so child1 "" with child2 "x" disables Save. Only the main
    // priority is normalised, children keep their draft values, and empty children are dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val canSave = cleanMain.isNotEmpty() && colorsOk && (cleanChild1.isNotEmpty() || cleanChild2.isEmpty())
            TextButton(
                enabled = canSave,
                onClick = {
                    onChange(
                        preset.copy(
                            text = cleanMain,
                            color = main.color,
                            speak = main.speak,
                            defaultPriority = normalizePttxPriority(main.defaultPriority),
                            children = listOf(
                                PttxItem(cleanChild1, child1.color, child1.speak, child1.defaultPriority),
                                PttxItem(cleanChild2, child2.color, child2.speak, child2.defaultPriority)
                            ).filter { it.text.isNotEmpty() }
                        )
                    )
                }
            ) { Text(stringResource(R.string.save), color = AjaCyan) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = AjaMuted) } },
        title = { Text("${index + 1}. ${preset.text}") },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each part is edited through PttxPresetPartEditor, and its change replaces that
                // draft.
                item { PttxPresetPartEditor("Nazwa główna / wysyłka", main) { main = it } }
                // Headings separate the two child sections.
                item {
                    Text(
                        "Podrzędny 1",
                        color = AjaCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                item { PttxPresetPartEditor("Podrzędny 1 — nazwa", child1) { child1 = it } }
                item {
                    Text(
                        "Podrzędny 2",
                        color = AjaCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                item { PttxPresetPartEditor("Podrzędny 2 — nazwa", child2) { child2 = it } }
            }
        },
        containerColor = AjaPanel
    )
}

// Full editor for one PTTX item: label, text field, colour menu, priority buttons and the speak toggle.
@Composable
private fun PttxPresetPartEditor(
    label: String,
    item: PttxItem,
    onChange: (PttxItem) -> Unit
) {
    // Each part has its own colour menu state.
    val colorMenuExpanded = remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            label,
            color = AjaMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        // The field holds the raw text; cleaning and the length limit apply only when the editor
        // saves.
        OutlinedTextField(
            value = item.text,
            onValueChange = { onChange(item.copy(text = it)) },
            label = { Text(stringResource(R.string.pttx_empty)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // The Box anchors the dropdown to the colour button.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { colorMenuExpanded.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(pttxColor(item.color), CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(pttxColorLabel(item.color), maxLines = 1)
            }
            DropdownMenu(
                expanded = colorMenuExpanded.value,
                onDismissRequest = { colorMenuExpanded.value = false }
            ) {
                // Only PTTX_COLOR_OPTIONS ids can be picked here, which keeps the editor's colour
                // check satisfied.
                PTTX_COLOR_OPTIONS.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .background(pttxColor(option.id), CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(pttxColorLabel(option.id))
                            }
                        },
                        onClick = {
                            onChange(item.copy(color = option.id))
                            colorMenuExpanded.value = false
                        }
                    )
                }
            }
        }
        Text(
            stringResource(R.string.pttx_priority),
            color = AjaMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One equal-width button per priority. Picking a new level also sets speak to that
            // level's suggestion; clicking the current level changes nothing, so a custom speak
            // choice survives.
            PTTX_PRIORITIES.forEach { priority ->
                val selected = normalizePttxPriority(item.defaultPriority) == priority
                val accent = pttxPriorityAccent(priority)
                OutlinedButton(
                    onClick = {
                        if (normalizePttxPriority(item.defaultPriority) != priority) {
                            onChange(
                                item.copy(
                                    defaultPriority = priority,
                                    speak = suggestPttxSpeak(priority)
                                )
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(
                        if (selected) 2.dp else 1.dp,
                        if (selected) accent else AjaMuted
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    Text(
                        pttxPriorityLabel(priority),
                        color = if (selected) accent else AjaMuted,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
        // Speak toggle; a reset button appears when it differs from the priority's suggestion.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChange(item.copy(speak = !item.speak)) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox and the clickable row both change the same flag.
            Checkbox(
                checked = item.speak,
                onCheckedChange = { checked -> onChange(item.copy(speak = checked)) }
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(7.dp))
            Text(
                stringResource(R.string.pttx_read_message),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The spacer pushes the reset button to the row's end; the button appears only when
            // the flag differs from the suggestion.
            if (item.speak != suggestPttxSpeak(item.defaultPriority)) {
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = { onChange(item.copy(speak = suggestPttxSpeak(item.defaultPriority))) },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) { Text(stringResource(R.string.pttx_speak_reset)) }
            }
        }
    }
}

// Small helpers behind the full editor row, and the PttxOverlay composable, which shows a
// banner for an incoming message and dismisses it after a delay unless it is high priority.

// Item labels are cut to 40 characters.
private fun renameItem(onChange: (PttxItem) -> Unit, item: PttxItem, text: String) {
    // Copies the item with its text cut to at most 40 characters and passes it on.
    onChange(item.copy(text = text.take(40)))
}

/**
 * Flips the speak flag on a copy of the item.
 */
private fun toggleItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem) {
    onChange(item.copy(speak = !item.speak))
}

private fun setItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem, speak: Boolean) {
    onChange(item.copy(speak = speak))
}

/**
 * Sets speak back to the priority's suggestion, as the reset button in the editor does.
 */
private fun suggestItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem) {
    onChange(item.copy(speak = suggestPttxSpeak(item.defaultPriority)))
}

/**
 * Shows nothing without a message. The banner spans 90% of the width, and a tap dismisses it at
 * any priority.
 */
@Composable
fun PttxOverlay(
    message: PttxMessage?,
    channelNames: Map<String, String>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (message == null) return
    // Normalising first means any value other than HIGH or MEDIUM is handled as low.
    val priority = normalizePttxPriority(message.priority)
    val isHigh = priority == "HIGH"

    // High priority messages stay until tapped; others close on their own.
    LaunchedEffect(message.messageId) {
        // The timer is keyed on the message id, so a new message restarts it. Medium closes after
        // 6 s, low after 5 s.
        if (!isHigh) {
            delay(if (priority == "MEDIUM") 6000L else 5000L)
            onDismiss()
        }
    }

    // The marker leads the header and sets its colour and weight.
    val marker = when (priority) {
        "HIGH" -> "HIGH !"
        "MEDIUM" -> "!"
        else -> ""
    }
    // The border widens with priority: 6, 5 and 4dp; high priority is always red.
    val borderWidth = when (priority) {
        "HIGH" -> 6.dp
        "MEDIUM" -> 5.dp
        else -> 4.dp
    }

    Surface(
        modifier = modifier
            .fillMaxWidth(0.9f)
            .clickable(onClick = onDismiss),
        shape = RoundedCornerShape(16.dp),
        color = AjaPanel,
        shadowElevation = if (isHigh) 16.dp else 10.dp,
        border = BorderStroke(borderWidth, if (isHigh) AjaRed else pttxColor(message.color))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header joins marker, sender and channels with " · ", dropping empty parts. A
            // channel with no or a blank name shows as "#CH id". MEDIUM with channels named Stage
            // and one without a name gives "! · sender · #Stage + #CH b"; with no channels that
            // part is dropped.
            val header = listOf(
                marker.takeIf { it.isNotEmpty() },
                message.senderName,
                message.channelIds.joinToString(" + ") { id ->
                    val name = channelNames[id] ?: ""
                    "#" + (if (name.isBlank()) "CH $id" else name)
                }
            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" \u00b7 ")

            Text(
                text = header,
                modifier = Modifier.fillMaxWidth(),
                color = if (marker.isNotEmpty()) pttxPriorityAccent(priority) else AjaMuted,
                fontSize = 13.sp,
                fontWeight = if (marker.isNotEmpty()) FontWeight.Black else FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(9.dp))
            // Locale.ROOT keeps the uppercasing independent of the device language.
            Text(
                text = message.text.uppercase(Locale.ROOT),
                modifier = Modifier.fillMaxWidth(),
                fontSize = if (isHigh) 24.sp else 22.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = if (isHigh) 27.sp else 25.sp
            )
            // Only high priority needs the tap hint, since it never closes by itself.
            if (isHigh) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.pttx_high_dismiss_hint),
                    modifier = Modifier.fillMaxWidth(),
                    color = AjaMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Presence readouts (last signal and recent history) and the small state
// setter callbacks used by the control, sheet and preset editor screens.
@Composable
fun PttxPresenceLast(message: PttxMessage?) {
    // Shows nothing without a message.
    if (message == null) return
    // The clock is remembered per message id, so a new message starts from the current time.
    val now = remember(message.messageId) { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the relative age every ten seconds
    LaunchedEffect(message.messageId) {
        // Runs until the message id changes or the readout leaves composition, which cancels the
        // loop.
        while (true) { delay(10_000); now.longValue = System.currentTimeMillis() }
    }
    // Age in whole seconds, clamped at zero so a timestamp ahead of the device clock reads as 0.
    val age = ((now.longValue - message.createdAt).coerceAtLeast(0L)) / 1000
    // 59 s shows seconds, 125 s shows 2 minutes, and 7300 s shows 2 hours.
    val ago = when {
        age < 60 -> stringResource(R.string.seconds_ago, age)
        age < 3600 -> stringResource(R.string.minutes_ago, age / 60)
        else -> stringResource(R.string.hours_ago, age / 3600)
    }
    Text("${message.text.uppercase()} · $ago", color = pttxColor(message.color), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
fun PttxPresenceHistory(messages: List<PttxMessage>) {
    // Shows nothing, heading included, when there is no history.
    if (messages.isEmpty()) return
    Text(stringResource(R.string.recent_signals), color = AjaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // Takes at most PTTX_HISTORY_PER_USER messages in the list's order.
    messages.take(PTTX_HISTORY_PER_USER).forEach { message ->
        val time = remember(message.createdAt) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.createdAt)) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(time, modifier = Modifier.width(44.dp), color = AjaMuted, fontSize = 11.sp)
            Box(Modifier.padding(end = 8.dp).size(10.dp).background(pttxColor(message.color), CircleShape))
            Text(message.text.uppercase(), fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

/**
 * Each of these helpers writes its second argument into the given state holder.
 */
private fun PttxControlLambda5(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda8(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda11(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda14(x: MutableState<PttxPreset>, it: PttxPreset) { x.value = it }

private fun PttxControlLambda23(x: MutableState<PttxPreset>, it: PttxPreset) { x.value = it }

private fun PttxControlLambda26(x: MutableState<String>, it: String) { x.value = it }

private fun PttxControlLambda29(x: MutableState<String>, it: String) { x.value = it }

private fun PttxControlLambda32(x: MutableState<PttxGestureBounds>, it: PttxGestureBounds) { x.value = it }

private fun PttxControlLambda35(x: MutableState<PttxEdgeHit>, it: PttxEdgeHit) { x.value = it }

private fun PttxControlLambda38(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda41(x: MutableState<PttxEdgeHit>, it: PttxEdgeHit) { x.value = it }

private fun PttxControlLambda44(x: MutableFloatState, it: Float) { x.floatValue = it }

/**
 * The setters that go with the sheet's accessors above.
 */
private fun setCustomText(x: MutableState<String>, it: String) { x.value = it }

private fun setSelectedTab(x: MutableIntState, it: Int) { x.intValue = it }

private fun setEditingIndex(x: MutableState<Int?>, it: Int?) { x.value = it }

/**
 * Each of these helpers writes its second argument into the given item state holder.
 */
private fun PttxPresetEditorLambda132(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }

private fun PttxPresetEditorLambda136(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }

private fun PttxPresetEditorLambda140(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }
