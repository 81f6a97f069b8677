package pl.meldador.intercom.network

import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.ServerConfig

/**
 * Resolves the server's current endpoint against a discovered-server list using the
 * remembered server identity, and decides whether a reported server identity
 * matches the remembered one.
 */
object ServerIdentity {

    sealed interface Match {
        /** Found at the remembered endpoint — no change needed. */
        data class Unchanged(val server: DiscoveredServer) : Match

        /** Same server identity, but it moved to a different host/port. */
        data class EndpointChanged(val server: DiscoveredServer) : Match

        /** This identity is not among the discovered servers. */
        data object NoMatch : Match

        /** No remembered identity (null or blank). */
        data object NoIdentity : Match
    }

    /**
     * Recovery discovery is allowed only after this many consecutive endpoint
     * failures.
     */
    const val RECOVERY_FAILURE_THRESHOLD = 3

    /**
     * Only non-auth failures against the primary endpoint count toward
     * recovery.
     */
    fun countsTowardsRecovery(isAuthError: Boolean, attemptedRole: EndpointRole): Boolean =
        !isAuthError && attemptedRole == EndpointRole.PRIMARY

    /**
     * True only when BOTH sides present a non-blank identity and they are
     * equal. A null or blank side is never treated as a match.
     */
    fun verifiedIdentityMatches(expectedServerId: String?, reportedServerId: String?): Boolean {
        // A blank expected id returns false even when the reported id is equally blank.
        val e = expectedServerId?.takeIf { it.isNotBlank() } ?: return false
        val r = reportedServerId?.takeIf { it.isNotBlank() } ?: return false
        return e == r
    }

    /**
     * Every condition must hold. With the threshold of 3, two consecutive failures never start
     * recovery. A running or operational session blocks it at any count.
     */
    fun shouldStartRecoveryDiscovery(
        consecutiveEndpointFailures: Int,
        lanRouteAvailable: Boolean,
        hasRememberedServerId: Boolean,
        sessionOperational: Boolean,
        alreadyRunning: Boolean
    ): Boolean = !alreadyRunning &&
        !sessionOperational &&
        hasRememberedServerId &&
        lanRouteAvailable &&
        consecutiveEndpointFailures >= RECOVERY_FAILURE_THRESHOLD

    /**
     * Match [rememberedServerId] in the discovered list against the
     * [currentEndpoint].
     */
    fun match(
        candidates: List<DiscoveredServer>,
        rememberedServerId: String?,
        currentEndpoint: ServerConfig
    ): Match {
        // A null or blank remembered id returns NoIdentity here, so a blank id never matches a
        // candidate with a blank serverId.
        if (rememberedServerId.isNullOrBlank()) return Match.NoIdentity
        val matching = candidates.filter { it.serverId == rememberedServerId }
        if (matching.isEmpty()) return Match.NoMatch
        // Host is compared case-insensitively and port exactly. If the identity is still reachable
        // at the current endpoint, that wins over any other endpoint reporting the same id.
        matching.firstOrNull { it.matches(currentEndpoint) }?.let { return Match.Unchanged(it) }
        // matching is non-empty here, so preferCandidate's first() cannot throw. Its fixed
        // ordering makes repeated discoveries pick the same endpoint.
        return Match.EndpointChanged(preferCandidate(matching))
    }

    /**
     * Deterministic single-candidate pick from a filtered set:
     * lowest host, then port.
     */
    fun preferCandidate(candidates: List<DiscoveredServer>): DiscoveredServer =
        candidates.sortedWith(compareBy({ it.host }, { it.port })).first()

    private fun DiscoveredServer.matches(config: ServerConfig): Boolean =
        host.equals(config.host, ignoreCase = true) && port == config.port
}
