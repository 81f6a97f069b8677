/*
 * Outcomes the recovery planner can return for the endpoint choice.
 */
package pl.meldador.intercom.network

enum class EndpointRecoveryDecision {
    KEEP_CURRENT,
    PROBE_LAN_WHILE_CONNECTED,
    RECONNECT_LAN,
    RECONNECT_INTERNET,
}
