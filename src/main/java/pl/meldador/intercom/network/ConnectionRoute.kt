package pl.meldador.intercom.network

import org.json.JSONObject

import pl.meldador.intercom.model.ConnectionPath
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.FailbackState
import pl.meldador.intercom.model.FederationState
import pl.meldador.intercom.model.HybridDisplayState

/**
 * Pure resolver deciding whether the connection rides the LAN (local) or the public
 * internet, plus the hairpin check and the display state derived from it.
 *
 * Source-of-truth precedence (highest first):
 *  1. The server's explicit `connectionPath` (LOCAL or INTERNET).
 *  2. Otherwise: the client's own server host, validated by [ServerEndpoint.isLocalHost],
 *     unless we are riding a [EndpointRole.SECONDARY] endpoint.
 */
internal object ConnectionRoute {
    /**
     * CLIENT_ENDPOINT results are guesses from the host alone; SERVER and OFFLINE results are
     * certain.
     */
    enum class Source { SERVER, CLIENT_ENDPOINT, OFFLINE }

    data class Resolved(
        val path: ConnectionPath,
        val source: Source,
        /** True when the path is server-asserted or the connection is offline. */
        val confident: Boolean
    )

    data class ServerRoute(
        val path: ConnectionPath,
        val reason: String? = null,
        val clientScope: String? = null,
        val logicalHost: String? = null,
        val viaProxy: Boolean = false,
        val endpointKind: EndpointKind? = null,
        val federationState: FederationState? = null
    )

    /** Read the server route from a message; null when `connectionPath` is absent or unknown. */
    fun fromMessage(message: JSONObject?): ServerRoute? {
        /**
         * A null message, a missing key or an unknown value all give null, but "offline" still
         * yields a route.
         */
        val path = parsePath(message?.optString("connectionPath")) ?: return null
        return ServerRoute(
            path = path,
            reason = message?.optString("reason")?.takeIf { it.isNotBlank() },
            clientScope = message?.optString("clientScope")?.takeIf { it.isNotBlank() },
            logicalHost = message?.optString("logicalHost")?.takeIf { it.isNotBlank() },
            viaProxy = message?.optBoolean("viaProxy") ?: false,
            endpointKind = runCatching {
                // valueOf is case-sensitive and throws on an empty or unknown name; runCatching
                // turns that into null.
                EndpointKind.valueOf(
                    message?.optString("endpointKind").orEmpty()
                )
            }.getOrNull(),
            federationState = runCatching {
                FederationState.valueOf(
                    message?.optString("federationState").orEmpty()
                )
            }.getOrNull()
        )
    }

    /**
     * Case and surrounding whitespace are ignored, so " LOCAL " parses as LOCAL.
     */
    fun parsePath(raw: String?): ConnectionPath? = when (raw?.trim()?.lowercase()) {
        "offline" -> ConnectionPath.OFFLINE
        "local" -> ConnectionPath.LOCAL
        "internet" -> ConnectionPath.INTERNET
        else -> null
    }

    /**
     * Resolve local vs internet. Only a LOCAL/INTERNET assertion coming from the server is
     * trusted; otherwise fall back to the client's own server host.
     */
    fun resolve(
        status: ConnectionStatus,
        serverRoute: ServerRoute?,
        activeEndpointRole: EndpointRole,
        serverHost: String?
    ): Resolved {
        // Any status other than the two connected ones is offline, whatever the server route says.
        if (status != ConnectionStatus.SIGNALING_CONNECTED && status != ConnectionStatus.WEBRTC_CONNECTED) {
            return Resolved(ConnectionPath.OFFLINE, Source.OFFLINE, confident = true)
        }
        // A server-sent OFFLINE path is not final here; it falls through to the host check.
        when (serverRoute?.path) {
            ConnectionPath.LOCAL, ConnectionPath.INTERNET ->
                return Resolved(serverRoute.path, Source.SERVER, confident = true)
            else -> Unit
        }
        // A SECONDARY endpoint always resolves to INTERNET, even when its host looks local.
        val local = activeEndpointRole != EndpointRole.SECONDARY &&
            !serverHost.isNullOrBlank() &&
            ServerEndpoint.isLocalHost(serverHost)
        return Resolved(
            if (local) ConnectionPath.LOCAL else ConnectionPath.INTERNET,
            Source.CLIENT_ENDPOINT,
            confident = false
        )
    }

    /**
     * Hairpin: the server claims the LOCAL path while its logical host equals the public host
     * we know it by. Comparison is on the host part (port stripped), case-insensitive.
     */
    fun isHairpin(serverRoute: ServerRoute?, publicHost: String?): Boolean {
        if (serverRoute?.path != ConnectionPath.LOCAL) return false
        // Only the public host is trimmed. For example, "Box:8443" against " box " compares "box"
        // with "box", which is a hairpin. A blank public host never matches.
        val logical = serverRoute?.logicalHost?.substringBefore(':')?.lowercase() ?: return false
        val public = publicHost?.trim()?.substringBefore(':')?.lowercase().orEmpty()
        return public.isNotBlank() && logical == public
    }

    /** Display state derived from the connection status, path, endpoint kind and failback. */
    fun displayState(
        status: ConnectionStatus,
        path: ConnectionPath,
        endpointKind: EndpointKind,
        federationState: FederationState,
        failbackState: FailbackState
    ): HybridDisplayState = when {
        // CONNECTING and RECONNECTING show as connecting; every other non-connected status shows
        // as offline.
        status != ConnectionStatus.SIGNALING_CONNECTED && status != ConnectionStatus.WEBRTC_CONNECTED ->
            if (status == ConnectionStatus.CONNECTING || status == ConnectionStatus.RECONNECTING) {
                HybridDisplayState.CONNECTING
            } else {
                HybridDisplayState.OFFLINE
            }
        // A pending audio failback outranks both the path and the endpoint kind.
        failbackState == FailbackState.PENDING_AUDIO ->
            HybridDisplayState.FAILBACK_PENDING
        path == ConnectionPath.LOCAL ->
            if (federationState == FederationState.SYNCED) {
                HybridDisplayState.LAN_FEDERATED
            } else {
                HybridDisplayState.LAN
            }
        // Endpoint kind only matters off the LAN; a non-LOCAL path without AJA_CLOUD shows as
        // manual.
        endpointKind == EndpointKind.AJA_CLOUD ->
            HybridDisplayState.INTERNET_AJA_CLOUD
        else -> HybridDisplayState.INTERNET_MANUAL
    }
}
