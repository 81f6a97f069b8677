/*
 * Holds audio activity counts; it reports busy when any count except latchedDesired is positive.
 */
package pl.meldador.intercom.network

data class FailbackAudioSnapshot(
    val activeLocalTx: Int,
    val activeRemoteRx: Int,
    val pendingPtt: Int,
    val momentaryPtt: Int,
    val latchedDesired: Int,
) {
    fun isActuallyBusy(): Boolean =
        activeLocalTx > 0 || activeRemoteRx > 0 || pendingPtt > 0 || momentaryPtt > 0
}
