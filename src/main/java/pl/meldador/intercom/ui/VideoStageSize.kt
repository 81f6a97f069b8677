/*
 * Holds the stage box size and vertical offset; a negative offsetY lifts the stage.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp

internal data class VideoStageSize(val width: Dp, val height: Dp, val offsetY: Dp)
