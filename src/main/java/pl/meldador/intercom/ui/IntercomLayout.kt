package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal const val CHANNEL_GRID_COLUMNS = 3

/** Channel tiles per row: all in a single row when requested, otherwise a three-column grid. */
internal fun channelsPerRow(channelCount: Int, singleRow: Boolean): Int =
    if (singleRow) channelCount.coerceAtLeast(1) else CHANNEL_GRID_COLUMNS

/** Minimum content height in landscape before scaling begins. */
internal val LANDSCAPE_CONTENT_MIN_HEIGHT = 540.dp

/**
 * Floor on scaling: windows shorter than half the minimum height are not shrunk further.
 */
internal const val LANDSCAPE_MIN_SCALE = 0.5f

/** Shrinks content only when a landscape window is shorter than [minContentHeight]. */
internal fun intercomContentViewport(
    availableWidth: Dp,
    availableHeight: Dp,
    landscape: Boolean,
    minContentHeight: Dp = LANDSCAPE_CONTENT_MIN_HEIGHT,
): ContentViewport {
    // Portrait, a non-positive height, or enough height keeps scale 1 and the size unchanged.
    if (!landscape || availableHeight <= 0.dp || availableHeight >= minContentHeight) {
        return ContentViewport(availableWidth, availableHeight, 1f)
    }
    // For example, 405dp of height against 540dp gives scale 0.75 and a 540dp-tall viewport, with
    // the width divided by 0.75 as well.
    val scale = (availableHeight / minContentHeight).coerceIn(LANDSCAPE_MIN_SCALE, 1f)
    return ContentViewport(availableWidth / scale, availableHeight / scale, scale)
}
