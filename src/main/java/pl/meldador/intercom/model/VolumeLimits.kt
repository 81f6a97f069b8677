/*
 * Volume bounds; clamp pins any value into 0.15 to 1.5.
 */
package pl.meldador.intercom.model

object VolumeLimits {
    const val MIN: Double = 0.15
    const val DEFAULT: Double = 1.0
    const val MAX: Double = 1.5

    fun clamp(value: Double): Double = value.coerceIn(MIN, MAX)
}
