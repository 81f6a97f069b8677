/*
 * Plain container for one sample of sender-side video statistics, fed to
 * VideoQualityPolicy.observe. Every field is nullable, so a missing statistic stays null and each
 * check treats it separately.
 */
package pl.meldador.intercom.video

internal data class VideoQualityMetrics(
    val bitrate: Double? = null,
    val fps: Double? = null,
    val sourceFps: Double? = null,
    val available: Double? = null,
    val loss: Double? = null,
    val rtt: Double? = null,
    val encodeMs: Double? = null,
    val delay: Double? = null,
    val target: Double? = null,
    val limitation: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val packetsSent: Long? = null,
    val bytesSent: Long? = null,
    val framesEncoded: Long? = null,
    val framesSent: Long? = null,
)
