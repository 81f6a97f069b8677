/*
 * Maps the boolean auto setting onto the two quality modes the policy supports.
 */
package pl.meldador.intercom.video

internal enum class VideoQualityMode {
    ADAPTIVE,
    FIXED_RESOLUTION;

    companion object {
        fun fromLegacy(auto: Boolean): VideoQualityMode = if (auto) ADAPTIVE else FIXED_RESOLUTION
    }
}
