/*
 * Pairs a Dp width and height with a float scale.
 */
package pl.meldador.intercom.ui

import androidx.compose.ui.unit.Dp

data class ContentViewport(val width: Dp, val height: Dp, val scale: Float)
