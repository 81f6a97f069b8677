/*
 * Covers two LanReturnPolicy checks: whether a LAN candidate differs from the current primary, and
 * when discovery may run while the session is on the secondary.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.ServerConfig

@RunWith(RobolectricTestRunner::class)
class LanReturnPolicyTest {
    @Test
    fun candidateDiffersUnlessSameHostIgnoringCaseAndSamePort() {
        val primary = ServerConfig("Box.local", 3026)
        // A null candidate counts as not different and a null primary as different; hosts compare
        // ignoring case and ports compare exactly.
        assertFalse(LanReturnPolicy.differsFromPrimary(null, primary))
        assertTrue(LanReturnPolicy.differsFromPrimary(primary, null))
        assertFalse(LanReturnPolicy.differsFromPrimary(ServerConfig("box.LOCAL", 3026), primary))
        assertTrue(LanReturnPolicy.differsFromPrimary(ServerConfig("box.local", 3027), primary))
        assertTrue(LanReturnPolicy.differsFromPrimary(ServerConfig("box2.local", 3026), primary))
    }

    @Test
    fun discoversWhileSecondaryOnlyWhenAllowedAndIntervalElapsed() {
        // run opens every gate with no discovery running, so each assertion changes a single
        // input.
        fun run(since: Long, changed: Boolean = false, secondary: Boolean = true, lan: Boolean = true, id: Boolean = true, running: Boolean = false) =
            LanReturnPolicy.shouldDiscoverWhileSecondary(secondary, lan, id, running, since, changed)
        // The wait is 300,000 ms normally and 20,000 ms when changed is true; one millisecond
        // short fails.
        assertTrue(run(300_000))
        assertFalse(run(299_999))
        assertTrue(run(20_000, changed = true))
        assertFalse(run(19_999, changed = true))
        // Any one closed gate blocks discovery, even with Long.MAX_VALUE elapsed.
        assertFalse(run(Long.MAX_VALUE, secondary = false))
        assertFalse(run(Long.MAX_VALUE, lan = false))
        assertFalse(run(Long.MAX_VALUE, id = false))
        assertFalse(run(Long.MAX_VALUE, running = true))
    }
}
