/*
 * Rectangle given by its left, top, right and bottom float edges.
 */
package pl.meldador.intercom.model

data class PttxGestureBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
