/*
 * Describes a capture's frame size, measured frame rate and device label.
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

data class VideoSourceFormat(
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double? = null,
    val device: String = UiText.get(R.string.vc_camera),
)
