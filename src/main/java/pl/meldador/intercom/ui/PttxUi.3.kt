package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.model.PttxGestureBounds
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.pttxBoundsContain
import pl.meldador.intercom.model.pttxBranchForHover
import pl.meldador.intercom.model.pttxPriorityMarkerRects
import pl.meldador.intercom.ui.theme.ajaBlue
import pl.meldador.intercom.ui.theme.ajaPanelRaised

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
    // Yields no rectangles when the index has no bounds or preset, or the preset has no children.
    val main = mainBounds.getOrNull(mainIndex) ?: return emptyList()
    val children = presets.getOrNull(mainIndex)?.children ?: return emptyList()
    if (children.isEmpty()) return emptyList()
    // Three children of height 40 with gap 6 need 3 * 40 + 2 * 6 = 132.
    val totalHeight = children.size * itemHeight + (children.size - 1) * gap
    // Places the column's midpoint on the main tile's vertical midpoint.
    val preferredTop = (main.top + main.bottom - totalHeight) / 2f
    // With the column taller than the space, maxTop falls below minTop and the range widens to
    // [maxTop, minTop]. Neither limit is then kept, but the range stays ordered, so coerceIn never
    // throws.
    val maxTop = (maxBottom - childGap - totalHeight)
    val minAllowed = minTop.coerceAtMost(maxTop)
    val top = preferredTop.coerceIn(minAllowed, maxTop.coerceAtLeast(minTop))
    // The column ends childGap to the left of the main tile.
    val right = main.left - childGap
    return children.indices.map { childIndex ->
        val childTop = top + childIndex * (itemHeight + gap)
        PttxGestureBounds(right - childWidth, childTop, right, childTop + itemHeight)
    }
}

// Children of the expanded main tile take precedence over the main tiles themselves.
private fun hitTest(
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
    // Children are tested only for a valid expanded index, and before any main tile, because they
    // may overlap other main tiles.
    if (activeMain in presets.indices) {
        childRects(
            mainBounds, presets, itemHeight, gap, minTop, maxBottom, childGap, childWidth, activeMain
        ).forEachIndexed { childIndex, bounds ->
            if (pttxBoundsContain(bounds, point.x, point.y)) return PttxEdgeHit(activeMain, childIndex)
        }
        val main = mainBounds.getOrNull(activeMain)
        if (main != null && pttxBoundsContain(main, point.x, point.y)) return PttxEdgeHit(activeMain)
    }
    // Where main tiles overlap, the lowest index wins.
    mainBounds.forEachIndexed { index, bounds -> if (pttxBoundsContain(bounds, point.x, point.y)) return PttxEdgeHit(index) }
    return PttxEdgeHit()
}

private fun presetFor(presets: List<PttxPreset>, hit: PttxEdgeHit): PttxPreset? = when {
    // A child resolves to its parent merged via withChild. An out-of-range child index gives null.
    hit.isChild -> presets.getOrNull(hit.mainIndex)?.children?.getOrNull(hit.childIndex)?.let { presets[hit.mainIndex].withChild(it) }
    hit.isMain -> presets.getOrNull(hit.mainIndex)
    else -> null
}

private fun clearSelection(
    selectedMain: MutableIntState,
    selectedChild: MutableIntState,
    selectedPreset: MutableState<PttxPreset?>,
) {
    selectedMain.intValue = -1
    selectedChild.intValue = -1
    selectedPreset.value = null
}

private fun updateSelection(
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
    var hit = hitTest(
        presets, mainBounds, expandedMain.intValue, itemHeight, gap, minTop, maxBottom, childGap, childWidth, point
    )
    if (hit.isMain) {
        val children = presets.getOrNull(hit.mainIndex)?.children ?: emptyList()
        // A negative branch means this main tile opens nothing, so any open column is collapsed.
        val branch = pttxBranchForHover(hit.mainIndex, children.size)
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
        if (point.x > bounds.right) {
            expandedMain.intValue = -1
        }
    }
    // On a child hit selectedMain is -1. The parent is reachable only through the preset.
    selectedMain.intValue = if (hit.isMain) hit.mainIndex else -1
    selectedChild.intValue = if (hit.isChild) hit.childIndex else -1
    selectedPreset.value = presetFor(presets, hit)
}

// Packs a hit into a single key: main tiles as multiples of ten, children as the following numbers.
private fun hitKey(hit: PttxEdgeHit): Int = when {
    // A child keys as mainIndex * 10 + childIndex + 1, so main 2 child 0 gives 21 and main 2 gives
    // 20. Keys stay distinct only while childIndex is below 9.
    hit.isChild -> hit.mainIndex * 10 + hit.childIndex + 1
    hit.isMain -> hit.mainIndex * 10
    else -> -1
}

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
 * The hit and its key are always written together so they stay in step.
 */
private fun setHold(holdHit: MutableState<PttxEdgeHit>, holdKey: MutableIntState, hit: PttxEdgeHit) {
    holdHit.value = hit
    holdKey.intValue = hitKey(hit)
}

private fun exitPriorityMode(
    priorityMode: MutableState<Boolean>,
    priorityPreset: MutableState<PttxPreset?>,
    priorityAnchor: MutableState<PttxGestureBounds?>,
    priorityHit: MutableState<PttxEdgeHit>,
    priorityLevel: MutableState<String>,
    priorityTarget: MutableState<String?>,
    holdHit: MutableState<PttxEdgeHit>,
    holdKey: MutableIntState,
) {
    // Returns every priority field to its idle value: level "LOW", no hit, and holdKey -1, which
    // matches hitKey of an empty hit.
    priorityMode.value = false
    priorityPreset.value = null
    priorityAnchor.value = null
    priorityHit.value = PttxEdgeHit()
    priorityLevel.value = "LOW"
    priorityTarget.value = null
    holdHit.value = PttxEdgeHit()
    holdKey.intValue = -1
}

/**
 * Gives no markers while no anchor is set.
 */
private fun priorityMarkers(
    priorityAnchor: MutableState<PttxGestureBounds?>,
    markerWidth: Float,
    markerHeight: Float,
): List<Pair<String, PttxGestureBounds>> =
    priorityAnchor.value?.let { pttxPriorityMarkerRects(it, markerWidth, markerHeight) } ?: emptyList()

@Composable
private fun PttxEdgeTile(
    label: String,
    color: String,
    selected: Boolean,
    exclusiveGlow: Boolean,
    modifier: Modifier,
) {
    val tileColor = pttxColor(color)
    // Selection takes precedence over the exclusive glow.
    val container = if (selected) ajaBlue else if (exclusiveGlow) tileColor.copy(alpha = 0.20f) else ajaPanelRaised
    val elevation = if (selected || exclusiveGlow) 10.dp else 5.dp
    val border = if (selected || exclusiveGlow) Color.White else tileColor
    val borderWidth = if (selected || exclusiveGlow) 3.dp else 2.dp
    // Only selection enlarges the tile. Glow changes colour, border and shadow but not size.
    val scale = if (selected) 1.04f else 1f
    Surface(
        modifier.scale(scale),
        shape = RoundedCornerShape(16.dp),
        color = container,
        shadowElevation = elevation,
        border = BorderStroke(borderWidth, border),
    ) {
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
