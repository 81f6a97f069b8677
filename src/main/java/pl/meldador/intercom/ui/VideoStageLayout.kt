package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val VIDEO_ACTION_BUTTON_SIZE = 72.dp
internal val VIDEO_CAMERA_CONTROL_WIDTH = 136.dp
internal val VIDEO_CAMERA_CONTROL_HEIGHT = 56.dp
internal val VIDEO_ACTION_BOTTOM_INSET = 8.dp
internal val VIDEO_STAGE_BOTTOM_GAP = 8.dp
/**
 * 72 + 8 + 8 = 88dp kept clear below the stage for the action row.
 */
internal val VIDEO_STAGE_BOTTOM_RESERVE = VIDEO_ACTION_BUTTON_SIZE + VIDEO_ACTION_BOTTOM_INSET + VIDEO_STAGE_BOTTOM_GAP

/** The displayed stage is lifted by half the bottom reserve. */
internal val VIDEO_STAGE_OFFSET_Y = -(VIDEO_STAGE_BOTTOM_RESERVE / 2)

/** Default side of the square PTT button shown when no video is displayed. */
internal val VIDEO_STAGE_PTT_SIDE = 180.dp

/**
 * 8 + 72 + 136 + 8 = 224dp, one side's action row.
 */
internal val VIDEO_ACTION_ROW_WIDTH =
    VIDEO_ACTION_BOTTOM_INSET + VIDEO_ACTION_BUTTON_SIZE + VIDEO_CAMERA_CONTROL_WIDTH + VIDEO_STAGE_BOTTOM_GAP

internal fun videoStagePresentation(remoteLive: Boolean, selfPreview: Boolean): VideoStagePresentation =
    when {
        // The combined case must come first, or REMOTE would take it.
        remoteLive && selfPreview -> VideoStagePresentation.REMOTE_WITH_SELF
        remoteLive -> VideoStagePresentation.REMOTE
        selfPreview -> VideoStagePresentation.SELF
        else -> VideoStagePresentation.EMPTY
    }

/**
 * Computes the stage box. When nothing is displayed, sizes the square PTT area; otherwise returns the
 * maximum video box, narrowed to a landscape [mediaAspectRatio] when a valid one is given.
 */
internal fun videoStageSize(
    width: Dp,
    height: Dp,
    displayed: Boolean,
    mediaAspectRatio: Float? = null,
    pttSide: Dp = VIDEO_STAGE_PTT_SIDE,
): VideoStageSize {
    if (!displayed) {
        // Enough room beside the action rows: keep the PTT unshifted.
        if (pttSide <= width - VIDEO_ACTION_ROW_WIDTH * 2) {
            // The PTT stays centred here, e.g. width 700: 180 ≤ 700 − 448.
            val stationarySide = minOf(pttSide, width, (height - VIDEO_STAGE_BOTTOM_GAP * 2).coerceAtLeast(0.dp))
            return VideoStageSize(stationarySide, stationarySide, 0.dp)
        }
        // Otherwise fit the PTT above the bottom reserve and lift it as far as needed.
        val availableHeight = (height - VIDEO_STAGE_BOTTOM_RESERVE).coerceAtLeast(0.dp)
        val side = minOf(pttSide, width, availableHeight)
        // Lift the centred square until its bottom meets the reserve: height 300, side 180 gives
        // 240 − 212 = 28dp up.
        val maximumOffset = ((height + side) / 2f - availableHeight).coerceAtLeast(0.dp)
        val offset = if (maximumOffset > 0.dp) -maximumOffset else 0.dp
        return VideoStageSize(side, side, offset)
    }
    val maxWidth = minOf(width, 1_100.dp)
    val maxHeight = minOf((height - VIDEO_STAGE_BOTTOM_RESERVE).coerceAtLeast(0.dp), 560.dp)
    // Null, NaN, infinite, zero or negative ratios fall back to the full box.
    val ratio = mediaAspectRatio?.takeIf { it.isFinite() && it > 0f } ?: return VideoStageSize(maxWidth, maxHeight, VIDEO_STAGE_OFFSET_Y)

    if (ratio < 1f) {
        // Portrait media uses the full stage box.
        return VideoStageSize(maxWidth, maxHeight, VIDEO_STAGE_OFFSET_Y)
    }

    val heightFromAvailableWidth = maxWidth / ratio
    // Fit by width first, e.g. 1100 / (16/9) ≈ 619dp > 560, so the height-bound branch runs.
    return if (heightFromAvailableWidth <= maxHeight) {
        VideoStageSize(maxWidth, heightFromAvailableWidth, VIDEO_STAGE_OFFSET_Y)
    } else {
        // 560 × 16/9 ≈ 996dp wide.
        VideoStageSize(maxHeight * ratio, maxHeight, VIDEO_STAGE_OFFSET_Y)
    }
}

internal fun showInlineIntercomContent(manualFullscreen: Boolean, landscapeFullscreen: Boolean): Boolean =
    !manualFullscreen && !landscapeFullscreen
