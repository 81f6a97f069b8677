/*
 * One merged reading of link quality; a metric not yet measured stays null, while the observation
 * time is always set.
 */
package pl.meldador.intercom.diag

data class NetworkQualitySample(
  val rttMs: Double? = null,
  val jitterMs: Double? = null,
  val jitterBufferTargetDelayMs: Double? = null,
  val packetLossRatio: Double? = null,
  val concealmentGrowing: Boolean? = null,
  val isLocalNetwork: Boolean? = null,
  val observedAtMs: Long,
)
