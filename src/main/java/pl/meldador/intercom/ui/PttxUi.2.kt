package pl.meldador.intercom.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxGestureBounds
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.effectivePttxPriority
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.ui.theme.AjaBlue
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanelRaised

// The PTXT button with its gesture menu: preset and child tiles, a hold-to-prioritise
// progress bar, priority markers and a preview of the selected preset.
@Composable
fun PttxControl(
    presets: List<PttxPreset>,
    isActive: Boolean,
    onTap: () -> Unit,
    onSendPreset: (PttxPreset, String) -> Unit,
    offset: Offset? = null,
    size: Dp = 72.dp,
    modifier: Modifier = Modifier
) {
    // Menu state: the main and child index fields use -1 for none.
    var gestureOpen by remember { mutableStateOf(false) }
    var openMainIndex by remember { mutableIntStateOf(-1) }
    var hoverMainIndex by remember { mutableIntStateOf(-1) }
    var hoverChildIndex by remember { mutableIntStateOf(-1) }
    var hoverPreset by remember { mutableStateOf<PttxPreset?>(null) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    var priorityMode by remember { mutableStateOf(false) }
    var priorityPreset by remember { mutableStateOf<PttxPreset?>(null) }
    var priorityDefault by remember { mutableStateOf("LOW") }
    var overridePriority by remember { mutableStateOf<String?>(null) }
    var priorityAnchor by remember { mutableStateOf<PttxGestureBounds?>(null) }
    var priorityHit by remember { mutableStateOf(PttxEdgeHit()) }
    var holdHitKey by remember { mutableIntStateOf(-1) }
    var holdHit by remember { mutableStateOf(PttxEdgeHit()) }
    var holdProgress by remember { mutableFloatStateOf(0f) }
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current

    val mainSizePx = with(density) { size.toPx() }
    val edgePaddingPx = with(density) { 8.dp.toPx() }
    val mainWidthPx = with(density) { 104.dp.toPx() }
    val childWidthPx = with(density) { 116.dp.toPx() }
    val gapPx = with(density) { 6.dp.toPx() }
    // Before the first layout pass containerSize is zero, so the height below is 0 and the tiles
    // fall back to their 44 dp minimum.
    val screenHeightPx = containerSize.height.toFloat()
    val previewTopPx = with(density) { 12.dp.toPx() }
    val menuTopPx = previewTopPx + with(density) { 92.dp.toPx() }
    // With no offset the button sits 8 dp in from the bottom-right corner; pttxRight and pttxTop
    // are the x and y passed to its offset.
    val pttxRight = offset?.x ?: (containerSize.width - edgePaddingPx - mainSizePx)
    val pttxTop = offset?.y ?: (containerSize.height - edgePaddingPx - mainSizePx)
    val menuBottomPx = screenHeightPx - edgePaddingPx
    // Clamped so a container shorter than the menu top gives 0 rather than a negative height.
    val availableHeightPx = (menuBottomPx - menuTopPx).coerceAtLeast(0f)
    val totalGapsPx = 4f * gapPx
    // Five tiles share the space left after four gaps, clamped to 44–54 dp. At density 1 and an
    // 800 px container: 792 - 104 = 688, (688 - 24) / 5 = 132.8, so 54.
    val mainHeightPx = ((availableHeightPx - totalGapsPx) / 5f)
        .coerceIn(with(density) { 44.dp.toPx() }, with(density) { 54.dp.toPx() })
    val stackHeightPx = mainHeightPx * 5f + totalGapsPx
    // When the stack is taller than the space, this lies above menuTopPx. The bounds below are
    // ordered so coerceIn never gets a minimum above its maximum, which would throw.
    val lowestStackTopPx = menuBottomPx - stackHeightPx
    // Centre the main stack on the button, kept between the menu top and the bottom edge.
    val stackTopPx = (pttxTop + mainSizePx / 2f - stackHeightPx / 2f).coerceIn(
        menuTopPx.coerceAtMost(lowestStackTopPx),
        lowestStackTopPx.coerceAtLeast(menuTopPx)
    )
    val stackRightPx = pttxRight - edgePaddingPx
    // Only the first five presets get tiles, matching the five slots in the height maths, so
    // presets[index] below is always in range.
    val mainRects = presets.take(5).indices.map { i ->
        val top = stackTopPx + i * (mainHeightPx + gapPx)
        PttxGestureBounds(
            stackRightPx - mainWidthPx,
            top,
            stackRightPx,
            top + mainHeightPx
        )
    }
    val containerWidthPx = containerSize.width.toFloat()
    val containerHeightPx = containerSize.height.toFloat()

    // Restarts whenever the held tile or priority mode changes, cancelling any running hold timer.
    LaunchedEffect(holdHitKey, priorityMode) {
        holdProgress = 0f
        // A negative holdHitKey means nothing is held.
        if (holdHitKey < 0 || priorityMode) return@LaunchedEffect

        val animatable = Animatable(0f)
        animatable.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 2_000)
        ) {
            holdProgress = value
        }
        // holdHit is read after the 2 s wait, so the tile used is the one held when the hold
        // completes.
        if (holdHitKey >= 0 && !priorityMode) {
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
            // If the held tile resolves to no preset or no rectangle, the hold ends without
            // entering priority mode.
            if (targetPreset != null && targetRect != null) {
                // Holding a tile for the full delay switches to priority selection for it.
                priorityPreset = targetPreset
                priorityHit = hit
                priorityDefault = normalizePttxPriority(targetPreset.defaultPriority)
                // Cleared so a pick made for an earlier preset does not carry over.
                overridePriority = null
                priorityAnchor = targetRect
                priorityMode = true
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // Reset so the progress bar disappears once the hold has been handled.
            holdProgress = 0f
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { containerSize = it }
    ) {
        if (gestureOpen) {
            // Layers, bottom to top: scrim 1, main tiles 2–3, child tiles 4–5, button 5, hold bar
            // 6, priority markers 7, preview 8.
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
            mainRects.forEachIndexed { index, rect ->
                val preset = presets[index]
                val hovered = hoverMainIndex == index
                val expanded = openMainIndex == index
                val priorityTarget = priorityMode && priorityHit.isMain && priorityHit.mainIndex == index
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
            val expandedIndex = openMainIndex
            // openMainIndex is -1 when no tile is expanded; the range check guards
            // presets[openMainIndex] below.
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
                    val priorityTarget = priorityMode && priorityHit.isChild &&
                        priorityHit.mainIndex == openMainIndex &&
                        priorityHit.childIndex == childIndex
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
            // The 0.01 threshold keeps a near-zero sliver from showing right after a reset.
            if (!priorityMode && holdProgress > 0.01f) {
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
                    val anchorWidthPx = anchor.right - anchor.left
                    // A 3 dp bar along the held tile's bottom edge that grows with holdProgress,
                    // e.g. 0.5 on a 104 dp tile gives 52 dp.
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
            if (priorityMode) {
                val activePriority = effectivePttxPriority(overridePriority, priorityDefault)
                // The marker for the effective priority, the override or else the preset's
                // default, is drawn as selected.
                priorityMarkers(priorityAnchor, containerWidthPx, containerHeightPx).forEach { (level, rect) ->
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
            val previewPreset = if (priorityMode) priorityPreset else hoverPreset
            val previewLabel = if (priorityMode) {
                if (overridePriority != null) {
                    // overridePriority is a delegated property and cannot be smart-cast, so !!
                    // follows the null check above.
                    stringResource(R.string.pttx_priority) + ": " + pttxPriorityLabel(overridePriority!!)
                } else {
                    stringResource(R.string.pttx_priority_pick_hint)
                }
            } else {
                null
            }
            PttxEdgePreview(
                previewPreset,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, previewTopPx.roundToInt()) }
                    .zIndex(8f),
                previewLabel
            )
        }

        Surface(
            modifier = Modifier
                .offset { IntOffset(pttxRight.roundToInt(), pttxTop.roundToInt()) }
                .size(size)
                .zIndex(5f)
                .pointerInput(isActive, presets, containerSize, offset) {
                    // The keys restart this pointer handler when the button's inputs change; only
                    // plain taps are detected here.
                    detectTapGestures(onTap = { onTap() })
                },
            shape = CircleShape,
            color = if (gestureOpen) AjaBlue else AjaPanelRaised,
            contentColor = if (gestureOpen) Color.Black else Color.White,
            shadowElevation = 8.dp,
            border = if (gestureOpen) BorderStroke(2.dp, AjaMuted) else null
        ) {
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
