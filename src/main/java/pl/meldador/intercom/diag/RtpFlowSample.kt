/*
 * One observation: raw and parsed stats, a nullable packet delta, and a timestamp in ms.
 */
package pl.meldador.intercom.diag

data class RtpFlowSample(
    val entry: RawRtpStats,
    val stats: ParsedRtpStats,
    val deltaPackets: Long?,
    val observedAtMs: Long,
)
