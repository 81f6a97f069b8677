/*
 * Holds a snapshot of video capture state and renders it as a multi-line status report. Unknown
 * strings default to an em dash, and unknown numbers default to null or zero. The `text` method
 * takes the producer ID and pause flag as arguments instead of storing them, so the TRACK line
 * shows publishing state at the moment of rendering.
 */
package pl.meldador.intercom.video

import java.util.Locale

data class VideoCaptureDiagnostics(
    val backend: String,
    val device: String,
    val vidPid: String = "—",
    val permission: String = "—",
    val inputFormat: String = "—",
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double? = null,
    val frames: Long = 0,
    val lastFrameAgeMs: Long? = null,
    val localRendererAttached: Boolean = false,
    val localRendererFrames: Long = 0,
    val trackState: String = "—",
    val lastError: String? = null,
) {
    fun text(producerId: String?, paused: Boolean): String = buildString {
        appendLine("BACKEND: $backend | device: $device")
        appendLine("USB: $vidPid | permission: $permission")
        // Resolution prints only when both sides are positive, so 1280 × 0 shows "—". The US
        // locale keeps a dot decimal separator, so 29.97 prints as "30.0 FPS".
        appendLine(
            "INPUT: $inputFormat | ${
                if (width > 0 && height > 0) "$width × $height" else "—"
            } | ${fps?.let { "%.1f FPS".format(Locale.US, it) } ?: "—"}"
        )
        appendLine("CAPTURE: frames=$frames | lastFrameAgeMs=${lastFrameAgeMs ?: "—"}")
        appendLine("LOCAL RENDERER: ${if (localRendererAttached) "attached" else "detached"} | frames=$localRendererFrames")
        append("TRACK: $trackState | producerId=${producerId ?: "—"} | ${if (producerId == null) "absent" else if (paused) "paused" else "live"}")
        lastError?.let { appendLine(); append("LAST ERROR: $it") }
    }
}
