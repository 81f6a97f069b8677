/*
 * Checks how AutoLatencyController maps network quality samples to a latency profile. It worsens
 * the profile at once and improves it only step by step after sustained health. observe returns
 * the new profile on a change and null otherwise.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.LatencyProfile.EMERGENCY
import pl.meldador.intercom.model.LatencyProfile.LOW
import pl.meldador.intercom.model.LatencyProfile.STABLE
import pl.meldador.intercom.model.LatencyProfile.STANDARD

@RunWith(RobolectricTestRunner::class)
class AutoLatencyControllerTest {
    private val lowOk = NetworkQualitySample(5.0, 1.0, 20.0, 0.0, null, true, 0)
    /**
     * The base sample is on a local network; the copy differs only in being non-local.
     */
    private val stable = lowOk.copy(isLocalNetwork = false)

    @Test
    fun classifiesSampleIntoRequiredProfile() {
        // Each sample gets its own controller with recoveryStableMs 0 and is observed twice, and
        // the resolved profile is compared.
        fun resolve(s: NetworkQualitySample) = AutoLatencyController(recoveryStableMs = 0).apply { observe(s); observe(s) }.resolvedProfile
        assertEquals(listOf(LOW, STANDARD, STANDARD, STABLE, STABLE, STABLE, EMERGENCY, EMERGENCY, EMERGENCY), listOf(lowOk,
            lowOk.copy(packetLossRatio = null), lowOk.copy(rttMs = 15.0), stable, lowOk.copy(rttMs = 250.0), lowOk.copy(concealmentGrowing = true),
            lowOk.copy(rttMs = 250.0, concealmentGrowing = true), lowOk.copy(packetLossRatio = 0.08), lowOk.copy(jitterBufferTargetDelayMs = 250.0)).map(::resolve))
    }

    @Test
    fun degradesAtOnceButRecoversOneStepAfterSustainedHealth() {
        val c = AutoLatencyController()
        // Jitter 80 gives EMERGENCY at once. Healthy samples from 1 000 raise it one step to
        // STABLE at 31 000, 30 s later. The stable sample at 40 000 matches the current profile
        // and restarts that wait, so STANDARD comes only at 80 000, 30 s after 50 000. The stable
        // sample at 82 000 lowers it again at once.
        val steps = listOf(0L to lowOk.copy(jitterMs = 80.0), 1_000L to lowOk, 20_000L to stable, 31_000L to lowOk, 32_000L to lowOk,
            40_000L to stable, 50_000L to lowOk, 79_000L to lowOk, 80_000L to lowOk, 81_000L to lowOk, 82_000L to stable)
        assertEquals(listOf(EMERGENCY, null, null, STABLE, null, null, null, null, STANDARD, null, STABLE),
            steps.map { (at, s) -> c.observe(s.copy(observedAtMs = at)) })
        // After reset the controller starts over from STANDARD.
        c.reset()
        assertEquals(STANDARD, c.resolvedProfile)
    }
}
