package pl.meldador.intercom.model

/**
 * Profile latencji z odpowiadającym im ptime w ms:
 *  LOW      = 10ms, STANDARD = 20ms, STABLE = 40ms
 *  EMERGENCY= 60ms, EXTREME  = 100ms, AUTO   = 20ms
 */
enum class LatencyProfile(val ptimeMs: Int) {
    LOW(10),
    STANDARD(20),
    STABLE(40),
    EMERGENCY(60),
    EXTREME(100),
    /**
     * Shares STANDARD's 20 ms ptime, so ptimeMs alone cannot tell them apart.
     */
    AUTO(20)
}
