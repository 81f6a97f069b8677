/*
 * OrgCode.parseOrNull trims and lowercases its input and returns the code, or null when any rule
 * below is broken.
 */
package pl.meldador.intercom.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrgCodeTest {
    @Test
    fun acceptsTrimmedLowercasedCodeOfThreeToThirtyTwo() {
        assertEquals("acme-studio1", OrgCode.parseOrNull(" Acme-Studio1 "))
        assertEquals("a1b", OrgCode.parseOrNull("a1b"))
        assertEquals("a".repeat(32), OrgCode.parseOrNull("a".repeat(32)))
    }

    @Test
    fun rejectsBadLengthEdgeHyphensDoubleHyphenLocalhostAndHostSyntax() {
        // Each entry breaks one rule: length 2 or 33, a hyphen at either end, a double hyphen,
        // localhost in any case, or a dot, colon, slash, bracket or space.
        listOf("ab", "a".repeat(33), "-abc", "abc-", "ab--cd", "LocalHost", "acme.pl", "acme:1", "ac/me", "[acme]", "ac me")
            .forEach { assertNull(it, OrgCode.parseOrNull(it)) }
    }
}
