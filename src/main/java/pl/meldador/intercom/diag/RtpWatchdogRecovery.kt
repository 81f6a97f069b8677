package pl.meldador.intercom.diag

/**
 * Dane zdarzenia „tor RTP martwy” — kolejne próbki bez przyrostu liczników RTP.
 */
data class RtpWatchdogRecovery(
    val role: RtpStatsRole,
    val channelId: String,
    val objectId: String,
    val producerId: String?,
    val talkerId: String?,
    /** Liczba kolejnych próbek bez przyrostu — diagnostyka. */
    val consecutiveZeroSamples: Int,
    val detectedAtMs: Long
)
