/*
 * ProcessingConsentPolicy.decide sets migratedScope only on its legacy-disclosure path.
 */
package pl.meldador.intercom.model

data class ProcessingConsentDecision(
    val acknowledged: Boolean,
    val migratedScope: Int? = null,
)
