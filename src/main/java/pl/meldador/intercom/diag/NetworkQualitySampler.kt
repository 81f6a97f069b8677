/*
 * Turns successive RTP stats readings into a running quality sample by keeping each stats object's
 * previous counters, so cumulative values can be differenced. Every call writes into the same
 * last-known fields whatever the object, so the returned sample combines the newest RTT, jitter,
 * loss and concealment from whichever streams last reported them. A metric without a fresh delta
 * keeps its old value, and reset clears both the stored counters and those values.
 */
package pl.meldador.intercom.diag

class NetworkQualitySampler {
  private var lastRttMs: Double? = null
  private var lastJitterMs: Double? = null
  private var lastJitterBufferTargetDelayMs: Double? = null
  private var lastLossRatio: Double? = null
  private var lastConcealmentGrowing: Boolean? = null
  /**
   * Keyed by objectId; an object's first reading has no predecessor, so its deltas are null and
   * only RTT and jitter can update.
   */
  private val previousByObject = mutableMapOf<String, Previous>()

  fun update(sample: RtpFlowSample, isLocalNetwork: Boolean?): NetworkQualitySample {
    val entry = sample.entry
    val current = sample.stats
    val previous = previousByObject[entry.objectId]

    when (entry.role) {
      RtpStatsRole.SEND -> {
        current.roundTripTime?.let { lastRttMs = it * 1_000.0 }
        current.jitter?.let { lastJitterMs = it * 1_000.0 }
        updateLoss(previous, current.packetsLost, sample.deltaPackets)
      }

      RtpStatsRole.RECV -> {
        current.jitter?.let { lastJitterMs = it * 1_000.0 }
        val targetDelta = deltaOrNull(previous?.jitterBufferTargetDelay, current.jitterBufferTargetDelay)
        val emittedDelta = deltaOrNull(previous?.jitterBufferEmittedCount, current.jitterBufferEmittedCount)
        if (targetDelta != null && emittedDelta != null && emittedDelta > 0) {
          // Example: target delay growing by 0.5 over 25 emitted samples gives 0.02, stored as 20
          // ms.
          lastJitterBufferTargetDelayMs = (targetDelta / emittedDelta) * 1_000.0
        }
        updateLoss(previous, current.packetsLost, sample.deltaPackets)
        val concealmentDelta = deltaOrNull(previous?.concealedSamples, current.concealedSamples)
        if (concealmentDelta != null) lastConcealmentGrowing = concealmentDelta > 0
      }
    }

    previousByObject[entry.objectId] =
      Previous(
        packetsLost = current.packetsLost,
        concealedSamples = current.concealedSamples,
        jitterBufferTargetDelay = current.jitterBufferTargetDelay,
        jitterBufferEmittedCount = current.jitterBufferEmittedCount,
        atMs = sample.observedAtMs,
      )

    return NetworkQualitySample(
      rttMs = lastRttMs,
      jitterMs = lastJitterMs,
      jitterBufferTargetDelayMs = lastJitterBufferTargetDelayMs,
      packetLossRatio = lastLossRatio,
      concealmentGrowing = lastConcealmentGrowing,
      isLocalNetwork = isLocalNetwork,
      observedAtMs = sample.observedAtMs,
    )
  }

  private fun updateLoss(previous: Previous?, packetsLost: Long?, deliveredDelta: Long?) {
    val lostDelta = deltaOrNull(previous?.packetsLost, packetsLost)
    if (lostDelta != null && deliveredDelta != null) {
      // Example: 5 lost plus 95 delivered gives 100 offered and a ratio of 0.05; zero offered
      // leaves the previous ratio.
      val offered = deliveredDelta + lostDelta
      if (offered > 0) {
        lastLossRatio = lostDelta.toDouble() / offered.toDouble()
      }
    }
  }

  fun reset() {
    previousByObject.clear()
    lastRttMs = null
    lastJitterMs = null
    lastJitterBufferTargetDelayMs = null
    lastLossRatio = null
    lastConcealmentGrowing = null
  }

  private data class Previous(
    val packetsLost: Long?,
    val concealedSamples: Long?,
    val jitterBufferTargetDelay: Double?,
    val jitterBufferEmittedCount: Long?,
    val atMs: Long,
  )
}

/**
 * Returns null for a missing side, a non-finite difference or a drop such as a restarted counter,
 * so callers skip that interval.
 */
private fun deltaOrNull(previous: Double?, current: Double?): Double? {
  if (previous == null || current == null) return null
  val delta = current - previous
  return delta.takeIf { it.isFinite() && it >= 0.0 }
}
