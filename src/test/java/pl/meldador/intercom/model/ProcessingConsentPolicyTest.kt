/*
 * Checks ProcessingConsentPolicy. decide compares the bit mask of processing now active with the
 * mask the user has accepted. acknowledge merges newly accepted bits into the stored mask.
 */
package pl.meldador.intercom.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.ProcessingConsentPolicy.RECORDING
import pl.meldador.intercom.model.ProcessingConsentPolicy.TRANSCRIPTION

@RunWith(RobolectricTestRunner::class)
class ProcessingConsentPolicyTest {
    @Test
    fun acknowledgedOnlyWhenEveryCurrentBitWasAcceptedOrLegacyMigrates() {
        val both = RECORDING or TRANSCRIPTION
        // One accepted bit is not enough when both are active. The legacy flag is ignored because
        // an accepted mask exists.
        assertEquals(ProcessingConsentDecision(false), ProcessingConsentPolicy.decide(both, RECORDING, true))
        // Having accepted more than is active still counts as acknowledged.
        assertEquals(ProcessingConsentDecision(true), ProcessingConsentPolicy.decide(RECORDING, both, false))
        assertEquals(ProcessingConsentDecision(false), ProcessingConsentPolicy.decide(RECORDING, null, false))
        // With no stored mask and the legacy flag set, the active mask is taken as accepted and
        // returned for migration.
        assertEquals(ProcessingConsentDecision(true, both), ProcessingConsentPolicy.decide(both, null, true))
        // Acknowledging ORs the new bits into the old mask.
        assertEquals(both, ProcessingConsentPolicy.acknowledge(RECORDING, TRANSCRIPTION))
    }
}
