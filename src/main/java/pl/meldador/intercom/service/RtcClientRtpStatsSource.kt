/*
 * Exposes RtcClient as an RtpStatsSource, so each collect call fetches fresh diagnostic stats from
 * the client.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.diag.RawRtpStats
import pl.meldador.intercom.diag.RtpStatsSource
import pl.meldador.intercom.rtc.RtcClient

internal class RtcClientRtpStatsSource(
    private val client: RtcClient,
) : RtpStatsSource {
    override fun collect(): List<RawRtpStats> = client.collectDiagnosticStats()
}
