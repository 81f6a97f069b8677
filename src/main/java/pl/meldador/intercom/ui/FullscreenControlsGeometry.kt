/*
 * Sizes and places the ptt button in a fullscreen row, shrinking it so it fits beside a trailing
 * cluster inside fixed margins.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp

object FullscreenControlsGeometry {

    val pttWidth = Dp(200f)

    val pttHeight = VIDEO_ACTION_BUTTON_SIZE

    val spacing = Dp(12f)

    val margin = Dp(16f)

    fun row(availableWidth: Dp, clusterWidth: Dp): FullscreenControlRow {
        val clusterSpan = if (clusterWidth > Dp(0f)) {
            clusterWidth + spacing
        } else {
            Dp(0f)
        }
        val axisAvailable = (availableWidth - (margin * 2)).coerceAtLeast(Dp(0f))
        val pttWidth = minOf(
            pttWidth,
            (axisAvailable - clusterSpan).coerceAtLeast(Dp(0f)),
        )

        // Center the button, but keep it clear of the trailing cluster and the margin.
        val centeredLeading = (availableWidth - pttWidth) / 2
        val latestLeading = availableWidth - margin - clusterSpan - pttWidth
        // Example: width 400 and cluster 48 give span 60, ptt 200, centered 100 and latest 124, so
        // leading is 100.
        val leading = maxOf(margin, minOf(centeredLeading, latestLeading))

        return FullscreenControlRow(leading = leading, pttWidth = pttWidth)
    }
}
