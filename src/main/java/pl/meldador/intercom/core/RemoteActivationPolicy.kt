/*
 * Maps readiness flags to a status string, checking them in a fixed order so the first unmet
 * requirement wins; for example, no consent and no permission yields "consent_disabled".
 */
package pl.meldador.intercom.core

object RemoteActivationPolicy {
    fun status(
        localConsent: Boolean,
        disclosureAccepted: Boolean,
        systemPermission: Boolean,
        ready: Boolean,
        alreadyActive: Boolean,
    ): String = when {
        !localConsent -> "consent_disabled"
        !disclosureAccepted -> "disclosure_pending"
        !systemPermission -> "system_permission_missing"
        !ready -> "unavailable"
        alreadyActive -> "already_active"
        else -> "accepted"
    }
}
