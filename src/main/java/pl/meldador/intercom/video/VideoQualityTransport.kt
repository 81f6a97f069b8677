@file:JvmName("VideoQualityKt")

package pl.meldador.intercom.video

import java.util.Locale

/**
 * States are trimmed and lowercased before lookup; any state not listed here, including unknown
 * ones, counts as usable.
 */
private val VIDEO_QUALITY_UNAVAILABLE_TRANSPORT_STATES = setOf(
    "new",
    "checking",
    "connecting",
    "disconnected",
    "failed",
    "closed",
)

/** Quality is unavailable while paused, without a transport state, or while the transport is in a non-usable state. */
fun videoQualityTransportUnavailable(paused: Boolean, transportState: String?): Boolean =
    paused ||
        transportState == null ||
        transportState.trim().lowercase(Locale.ROOT) in VIDEO_QUALITY_UNAVAILABLE_TRANSPORT_STATES
