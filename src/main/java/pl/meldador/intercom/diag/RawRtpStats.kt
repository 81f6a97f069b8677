/*
 * Holds one RTP object's ids, unparsed stats JSON, and closed, paused and transport-state flags.
 */
package pl.meldador.intercom.diag

data class RawRtpStats(
    val role: RtpStatsRole,
    val channelId: String,
    val objectId: String,
    val producerId: String?,
    val talkerId: String? = null,
    val statsJson: String?,
    val closed: Boolean,
    val paused: Boolean,
    val transportState: String,
)
