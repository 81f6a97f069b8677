/*
 * Checks that LogRedactor masks secret values in log text and exception chains while keeping keys
 * and harmless text.
 */
package pl.meldador.intercom.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogRedactorTest {
    @Test
    fun redactMasksSecretValuesAndKeepsTheirKeys() {
        // The scheme word and the token after "Authorization:" are each replaced, and the key
        // stays. The later cases mask query values, JSON string values with case-insensitive keys,
        // dotted token shapes, and path segments after join and captions/output.
        assertEquals("Authorization: [REDACTED] [REDACTED]", LogRedactor.redact("Authorization: Bearer abc.def"))
        assertEquals("GET /x?token=[REDACTED]&x=1", LogRedactor.redact("GET /x?token=abc&x=1"))
        assertEquals("""{"Password":[REDACTED],"user":"ann"}""", LogRedactor.redact("""{"Password":"p w","user":"ann"}"""))
        assertEquals("id [REDACTED] end", LogRedactor.redact("id eyJhbGciOi.eyJzdWIi.sig-_1 end"))
        assertEquals("https://h/join/[REDACTED]?x=1", LogRedactor.redact("https://h/join/S3cr3t?x=1"))
        assertEquals("/captions/output/[REDACTED]/more", LogRedactor.redact("/captions/output/abc/more"))
        // Text with no secret keys or token shapes passes through unchanged, ports and paths
        // included.
        assertEquals("user=ann port=3026 /api/me", LogRedactor.redact("user=ann port=3026 /api/me"))
    }

    @Test
    fun exceptionRedactsAndStopsAfterSixCausesWithFiveFramesEach() {
        val inner = IllegalStateException("secret=hunter2")
        val outer = RuntimeException("outer", inner)
        // Making each exception the other's cause forms a cycle, so only the limit ends the walk:
        // six causes joined by " <- " with five " at " frame lines each gives 30.
        inner.initCause(outer)
        val text = LogRedactor.exception(outer)
        assertEquals(6, text.split(" <- ").size)
        assertEquals(30, Regex("\n at ").findAll(text).count())
        assertTrue(text.startsWith("RuntimeException: outer\n at "))
        assertTrue(text.contains("IllegalStateException: secret=[REDACTED]"))
        assertFalse(text.contains("hunter2"))
    }
}
