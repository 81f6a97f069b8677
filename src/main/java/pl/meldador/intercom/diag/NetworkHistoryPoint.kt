/*
 * Holds one sample of connection state and link quality on the network history timeline.
 */
package pl.meldador.intercom.diag

data class NetworkHistoryPoint(
    val atMs: Long,
    val connected: Boolean,
    val pingMs: Long? = null,
    val pingSample: Boolean = false,
    val jitterMs: Double? = null,
    val lossRatio: Double? = null,
    val sessionStart: Boolean = false,
    val sessionEnd: Boolean = false
) {
    /**
     * Any single metric at its limit is enough, for example lossRatio 0.03 alone. Missing metrics
     * count as zero.
     */
    val degraded: Boolean
        get() = (pingMs ?: 0L) >= 150L ||
            (jitterMs ?: 0.0) >= 30.0 ||
            (lossRatio ?: 0.0) >= 0.03
}
