/*
 * Result of FullscreenControlsGeometry.row: button leading offset and clamped width.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp

data class FullscreenControlRow(val leading: Dp, val pttWidth: Dp)
