/*
 * Builds a secondary endpoint from an advertised public host and port, defaulting the port. It
 * gives null when the host is blank, the port is out of range, parsing fails or the result matches
 * the primary.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.ServerConfig

object AutoPublicEndpointSelector {
    fun select(
        primary: ServerConfig,
        publicHost: String?,
        publicPort: Int?,
    ): ServerConfig? {
        if (publicHost.isNullOrBlank()) return null
        val effectivePort = publicPort ?: ServerEndpoint.DEFAULT_PORT
        if (effectivePort !in 1..65535) return null
        val candidate = runCatching {
            ServerEndpoint.parseOptionalSecondary(publicHost.trim(), effectivePort.toString())
        }.getOrNull() ?: return null
        // Hosts compare case-insensitively; the same host on another port still counts as
        // distinct.
        return if (candidate.host.equals(primary.host, ignoreCase = true) && candidate.port == primary.port) {
            null
        } else {
            candidate
        }
    }
}
