/*
 * Choice between keeping the current connection while probing, or reconnecting immediately.
 */
package pl.meldador.intercom.network

enum class DefaultNetworkChangeAction {
    KEEP_CURRENT_AND_PROBE,
    RECONNECT_NOW
}
