/*
 * Checks stored consent bitmasks against the current scope and merges acknowledged bits.
 */
package pl.meldador.intercom.model

object ProcessingConsentPolicy {
    const val RECORDING = 1 shl 0
    const val TRANSCRIPTION = 1 shl 1
    const val PHRASE_CAPTURE = 1 shl 2
    const val UNKNOWN = 1 shl 3

    fun decide(
        currentScope: Int,
        acceptedScope: Int?,
        legacyDisclosureAccepted: Boolean,
    ): ProcessingConsentDecision {
        // Legacy acceptance without a stored mask migrates to the whole current scope.
        if (acceptedScope == null && legacyDisclosureAccepted) {
            return ProcessingConsentDecision(
                acknowledged = true,
                migratedScope = currentScope,
            )
        }
        val accepted = acceptedScope ?: 0
        // Every current bit must be accepted: current 0b0101 with accepted 0b0001 leaves 0b0100,
        // so not acknowledged.
        return ProcessingConsentDecision(
            acknowledged = currentScope and accepted.inv() == 0,
        )
    }

    fun acknowledge(acceptedScope: Int?, currentScope: Int): Int = (acceptedScope ?: 0) or currentScope
}
