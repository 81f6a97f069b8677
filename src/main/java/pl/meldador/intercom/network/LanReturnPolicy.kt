/*
 * Stateless helpers for returning to a LAN endpoint: matching an advert to the session server,
 * comparing endpoints, picking a new installation id and throttling discovery.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

object LanReturnPolicy {
    const val SECONDARY_DISCOVERY_MIN_INTERVAL_MS = 20_000L
    const val SECONDARY_DISCOVERY_INTERVAL_MS = 5 * 60_000L

    fun advertisedLan(
        advert: RemoteAccessPolicy.Advert?,
        sessionServerId: String?,
    ): ServerConfig? {
        // Null or blank session id gives null; a null advert then fails the next check because its
        // serverId reads null.
        val expected = sessionServerId?.takeIf(String::isNotBlank) ?: return null
        if (advert?.serverId != expected) return null
        return RemoteAccessPolicy.endpoint(advert.lanBase, EndpointKind.LOCAL_EDGE)
            ?.takeIf { ServerEndpoint.isLocalHost(it.host) }
    }

    fun differsFromPrimary(candidate: ServerConfig?, primary: ServerConfig?): Boolean =
        candidate != null && (
            primary == null ||
                !candidate.host.equals(primary.host, ignoreCase = true) ||
                candidate.port != primary.port
            )

    /**
     * Returns advertised only when non-blank and different from stored, so an unchanged id gives
     * null.
     */
    fun installationIdentity(stored: String?, advertised: String?): String? =
        advertised?.takeIf(String::isNotBlank)?.takeIf { it != stored }

    fun shouldDiscoverWhileSecondary(
        onSecondary: Boolean,
        lanTransportAvailable: Boolean,
        hasServerId: Boolean,
        alreadyRunning: Boolean,
        sinceLastMs: Long,
        networkChanged: Boolean,
    ): Boolean = onSecondary &&
        lanTransportAvailable &&
        hasServerId &&
        !alreadyRunning &&
            sinceLastMs >= when {
                // A network change shortens the wait: 30,000 ms since last passes with one but
                // needs 300,000 without.
                networkChanged -> SECONDARY_DISCOVERY_MIN_INTERVAL_MS
                else -> SECONDARY_DISCOVERY_INTERVAL_MS
            }
}
