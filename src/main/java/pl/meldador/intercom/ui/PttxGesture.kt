/*
 * Runs one press on the push-to-talk button inside a pointer-input scope: a release before
 * PTTX_HOLD_MS counts as a tap, while a longer hold opens a gesture menu driven through the
 * Compose state holders passed in. The caller's UI reads these holders to draw the menu, hovered
 * entries, priority markers and hold state, and this function rewrites them on each move of the
 * original pointer. Positions are shifted into container coordinates and hit-tested against preset
 * rects or priority markers. The final release decides what, if anything, goes to onSendPreset.
 */
package pl.meldador.intercom.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.meldador.intercom.model.PTTX_DEFAULT_PRIORITY
import pl.meldador.intercom.model.PTTX_HOLD_MS
import pl.meldador.intercom.model.PttxGestureBounds
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.pttxBoundsContain
import pl.meldador.intercom.model.pttxPriorityHitTest
import pl.meldador.intercom.model.pttxPriorityLocalBox

// Puszczenie w ciągu 250 ms to tap; dłuższe przytrzymanie otwiera menu gestu, a puszczenie
// nad presetem (lub znacznikiem priorytetu) wysyła go.
internal suspend fun AwaitPointerEventScope.awaitPttxGesture(
    onTap: () -> Unit,
    gestureEnabled: Boolean,
    haptics: HapticFeedback,
    buttonLeft: Float,
    buttonTop: Float,
    onSendPreset: (preset: PttxPreset, priority: String?) -> Unit,
    gestureOpen: MutableState<Boolean>,
    openBranch: MutableIntState,
    hoveredMain: MutableIntState,
    hoveredChild: MutableIntState,
    selectedPreset: MutableState<PttxPreset?>,
    priorityMode: MutableState<Boolean>,
    priorityPreset: MutableState<PttxPreset?>,
    priorityAnchor: MutableState<PttxGestureBounds?>,
    priorityHit: MutableState<PttxEdgeHit>,
    overridePriority: MutableState<String?>,
    holdHit: MutableState<PttxEdgeHit>,
    holdHitKey: MutableIntState,
    holdProgress: MutableFloatState,
    containerW: Float,
    containerH: Float,
    priorityDefault: MutableState<String>,
    presets: List<PttxPreset>,
    mainRects: List<PttxGestureBounds>,
    mainHeightPx: Float,
    gapPx: Float,
    menuTopPx: Float,
    screenHeightPx: Float,
    edgePaddingPx: Float,
    childWidthPx: Float,
) {
    // requireUnconsumed = false lets the press start the gesture even if another handler already
    // consumed the down, and consuming it keeps parent handlers from also reacting.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val downTime = SystemClock.uptimeMillis()

    // Returns the up change only when the finger lifts within the hold window; a timeout and a
    // cancelled pointer both yield null.
    val early = withTimeoutOrNull(PTTX_HOLD_MS) { waitForUpOrCancellation() }
    if (early != null) { onTap(); return }
    // A null result can also mean cancellation before the window ended, so elapsed time is
    // rechecked. For example, a cancel at 120 ms with a 250 ms window returns here without a tap
    // or a menu. A full hold with the gesture disabled also ends silently.
    if (SystemClock.uptimeMillis() - downTime < PTTX_HOLD_MS || !gestureEnabled) return

    // Every holder is reset before the menu appears so nothing from an earlier gesture leaks into
    // the first frame; priorityDefault is left untouched here, unlike in the cleanup.
    gestureOpen.value = true
    openBranch.intValue = -1
    hoveredMain.intValue = -1
    hoveredChild.intValue = -1
    selectedPreset.value = null
    priorityMode.value = false
    priorityPreset.value = null
    priorityAnchor.value = null
    priorityHit.value = PttxEdgeHit()
    overridePriority.value = null
    holdHit.value = PttxEdgeHit()
    holdHitKey.intValue = -1
    holdProgress.floatValue = 0f
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that started the gesture is followed; events from other fingers are
            // skipped.
            val change = event.changes.find { it.id == down.id } ?: continue
            // Read before this loop consumes the change itself, so the release check can tell
            // whether another handler claimed the event.
            val eventAlreadyConsumed = change.isConsumed
            // Change positions are relative to the button, and adding its offset gives container
            // coordinates. For example, buttonLeft 40 and x 10 give 50, the space used by
            // mainRects and the markers.
            val pos = Offset(buttonLeft + change.position.x, buttonTop + change.position.y)

            if (change.pressed) {
                if (priorityMode.value) {
                    val markers = priorityMarkers(priorityAnchor, containerW, containerH)
                    // In priority mode a marker under the finger becomes the override. Haptics
                    // fire only when the marker changes, with the stronger LongPress kept for
                    // HIGH.
                    val onMarker = pttxPriorityHitTest(markers, pos.x, pos.y)
                    if (onMarker != null) {
                        if (onMarker != overridePriority.value) {
                            overridePriority.value = onMarker
                            haptics.performHapticFeedback(
                                if (onMarker == "HIGH") HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove,
                            )
                        }
                    } else {
                        val anchor = priorityAnchor.value
                        val anchorBox = anchor?.let { pttxPriorityLocalBox(it, markers) }
                        // Staying inside the box around the anchor and markers keeps priority mode
                        // but clears the override. Leaving it drops priority mode and resumes
                        // normal menu tracking from the same position.
                        if (anchorBox != null && pttxBoundsContain(anchorBox, pos.x, pos.y)) {
                            if (overridePriority.value != null) overridePriority.value = null
                        } else {
                            exitPriorityMode(
                                priorityMode, priorityPreset, priorityAnchor, priorityHit,
                                priorityDefault, overridePriority, holdHit, holdHitKey,
                            )
                            updateSelection(
                                presets, mainRects, openBranch, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx, childWidthPx,
                                hoveredMain, hoveredChild, selectedPreset, pos,
                            )
                            setHold(holdHit, holdHitKey, hitTest(presets, mainRects, openBranch.intValue, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx, childWidthPx, pos))
                        }
                    }
                } else {
                    val prevSelected = selectedPreset.value
                    updateSelection(
                        presets, mainRects, openBranch, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx, childWidthPx,
                        hoveredMain, hoveredChild, selectedPreset, pos,
                    )
                    // A tick is felt only when moving onto a different preset, not on every move
                    // and not when leaving all presets.
                    if (selectedPreset.value != null && selectedPreset.value != prevSelected) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    setHold(holdHit, holdHitKey, hitTest(presets, mainRects, openBranch.intValue, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx, childWidthPx, pos))
                }
            }

            change.consume()

            // On release nothing is sent if the event was already consumed elsewhere; the loop
            // ends either way.
            if (!change.pressed) {
                if (!eventAlreadyConsumed) {
                    if (priorityMode.value) {
                        val markers = priorityMarkers(priorityAnchor, containerW, containerH)
                        val onMarker = pttxPriorityHitTest(markers, pos.x, pos.y)
                        val preset = priorityPreset.value
                        // A priority send needs both the chosen preset and a marker under the
                        // finger, and that marker is passed as the priority; releasing off the
                        // markers sends nothing.
                        if (preset != null && onMarker != null) {
                            onSendPreset(preset, onMarker)
                        }
                    } else {
                        // Outside priority mode the release point is hit-tested once more, and a
                        // preset found there is sent with a null priority.
                        val hit = hitTest(presets, mainRects, openBranch.intValue, mainHeightPx, gapPx, menuTopPx, screenHeightPx, edgePaddingPx, childWidthPx, pos)
                        val preset = presetFor(presets, hit)
                        if (preset != null) { onSendPreset(preset, null) }
                    }
                }
                break
            }
        }
    } finally {
        // cleanup UI — przy normalnym wyjściu i przy anulowaniu.
        gestureOpen.value = false
        openBranch.intValue = -1
        hoveredMain.intValue = -1
        hoveredChild.intValue = -1
        selectedPreset.value = null
        priorityMode.value = false
        priorityPreset.value = null
        priorityAnchor.value = null
        priorityHit.value = PttxEdgeHit()
        // This is the only place priorityDefault is restored to PTTX_DEFAULT_PRIORITY, so any
        // default set during the gesture does not carry into the next one.
        priorityDefault.value = PTTX_DEFAULT_PRIORITY
        overridePriority.value = null
        holdHit.value = PttxEdgeHit()
        holdHitKey.intValue = -1
        holdProgress.floatValue = 0f
    }
}
