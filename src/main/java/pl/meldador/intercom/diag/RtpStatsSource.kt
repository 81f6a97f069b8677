package pl.meldador.intercom.diag

/** Źródło surowych statystyk RTP. */
fun interface RtpStatsSource {
    /**
     * Single abstract method, so a lambda can serve as the source.
     */
    fun collect(): List<RawRtpStats>
}
