@file:JvmName("IntercomRuntimeKt")

package pl.meldador.intercom.runtime

/**
 * Decides whether the meter may show server-confirmed green. Without proof support it always may.
 * Fresh proof (received within [timeoutMs]) wins. Otherwise [attemptConfirmed] is required, and while
 * local voice is active the voice must also have begun within [timeoutMs].
 */
fun micVuServerConfirmed(
  proofSupported: Boolean,
  localVoice: Boolean,
  localVoiceBeganAtMs: Long,
  lastProofAtMs: Long,
  attemptConfirmed: Boolean,
  nowMs: Long,
  timeoutMs: Long = 1_500L,
): Boolean {
  if (!proofSupported) return true
  // Zero means no proof yet. Example: now 10_000, proof at 8_400 gives 1_600 > 1_500, so not
  // fresh.
  val anyProofFresh =
      lastProofAtMs > 0L && nowMs - lastProofAtMs <= timeoutMs
  if (anyProofFresh) return true
  if (!localVoice) return attemptConfirmed
  return attemptConfirmed &&
      localVoiceBeganAtMs > 0L &&
      nowMs - localVoiceBeganAtMs <= timeoutMs
}
