/*
 * Aggregate network-history figures; availability and 95th-percentile ping may be absent.
 */
package pl.meldador.intercom.diag

data class NetworkHistorySummary(
  val availabilityPct: Double?,
  val disconnectCount: Int,
  val longestOfflineMs: Long,
  val p95PingMs: Long?,
  val coverageMs: Long,
)
