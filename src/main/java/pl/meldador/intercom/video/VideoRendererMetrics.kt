/*
 * Snapshot of a render bridge's sink count and frame counters.
 */
package pl.meldador.intercom.video

data class VideoRendererMetrics(
    val attachedSinks: Int,
    val frames: Long,
    val lastFrameAtNs: Long,
)
