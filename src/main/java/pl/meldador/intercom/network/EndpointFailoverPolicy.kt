/*
 * Tracks whether a session should use the primary or the secondary endpoint, and when to move
 * between them. Connection failures on the primary count toward a switch to the secondary. Probe
 * results for the primary count toward a failback, which also waits until audio is idle. Every
 * mutating method is synchronized, and every role change clears both streaks, so counts from one
 * role never carry into the next.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.EndpointRole

/**
 * Session-scoped failover state machine for dual endpoints.
 */
class EndpointFailoverPolicy(
    private val hasSecondary: () -> Boolean,
    private val failureThreshold: Int = 3,
    private val probeSuccessThreshold: Int = 2,
) {
    /**
     * Volatile so role can be read without taking the lock.
     */
    @Volatile
    var role: EndpointRole = EndpointRole.PRIMARY
        private set

    private var failureStreak = 0
    private var probeSuccessStreak = 0

    @Synchronized
    fun onConnectFailure(isAuthError: Boolean): Boolean {
        // Auth errors, an already-secondary role or no configured secondary never advance the
        // streak.
        if (isAuthError || role != EndpointRole.PRIMARY || !hasSecondary()) return false
        failureStreak += 1
        // With the default threshold of 3, the third consecutive failure switches roles and
        // returns true; the first two return false.
        if (failureStreak < failureThreshold) return false
        role = EndpointRole.SECONDARY
        failureStreak = 0
        probeSuccessStreak = 0
        return true
    }

    @Synchronized
    fun onConnectSuccess() {
        if (role == EndpointRole.PRIMARY) failureStreak = 0
    }

    /**
     * When the rejected attempt went to a different endpoint than the issuer,
     * adopt the issuer endpoint and retry; otherwise the session is cleared.
     */
    @Synchronized
    fun onAuthRejected(attemptedRole: EndpointRole, issuerRole: EndpointRole = EndpointRole.PRIMARY): AuthRejectionAction {
        if (attemptedRole == issuerRole) return AuthRejectionAction.CLEAR_SESSION
        role = issuerRole
        failureStreak = 0
        probeSuccessStreak = 0
        return if (issuerRole == EndpointRole.PRIMARY) AuthRejectionAction.RETRY_PRIMARY else AuthRejectionAction.RETRY_SECONDARY
    }

    @Synchronized
    fun onPrimaryProbeResult(reachable: Boolean) {
        // Any unreachable probe restarts the count, so failback needs probeSuccessThreshold
        // consecutive successes, two by default.
        probeSuccessStreak = if (reachable) probeSuccessStreak + 1 else 0
    }

    @Synchronized
    fun isPrimaryStableEnoughForFailback(): Boolean =
        probeSuccessStreak >= probeSuccessThreshold

    /**
     * Also requires the secondary role, so probe counts gathered while on primary never trigger
     * anything.
     */
    @Synchronized
    fun shouldFailback(audioBusy: Boolean): Boolean =
        role == EndpointRole.SECONDARY && isPrimaryStableEnoughForFailback() && !audioBusy

    @Synchronized
    fun onFailbackPerformed() {
        role = EndpointRole.PRIMARY
        failureStreak = 0
        probeSuccessStreak = 0
    }

    @Synchronized
    fun preferSecondary(): Boolean {
        if (!hasSecondary() || role == EndpointRole.SECONDARY) return false
        role = EndpointRole.SECONDARY
        failureStreak = 0
        probeSuccessStreak = 0
        return true
    }

    /**
     * Switches back to the primary endpoint; returns false if it is already active.
     */
    @Synchronized
    fun preferPrimaryForRecovery(): Boolean {
        if (role == EndpointRole.PRIMARY) return false
        role = EndpointRole.PRIMARY
        failureStreak = 0
        probeSuccessStreak = 0
        return true
    }

    @Synchronized
    fun reset() {
        role = EndpointRole.PRIMARY
        failureStreak = 0
        probeSuccessStreak = 0
    }
}
