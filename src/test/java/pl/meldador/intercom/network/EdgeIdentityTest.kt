/*
 * Checks EdgeIdentity's rules for edge IDs and edge certificates. An ID must be a bare lowercase
 * UUID, and dnsName appends SUFFIX to it but throws for anything else. A certificate yields its ID
 * only when its sole subject alternative name is such an ID followed by SUFFIX.
 */
package pl.meldador.intercom.network

import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgeIdentityTest {
    private val id = "0f8e2c3a-1b2d-4c5e-8f90-a1b2c3d4e5f6"

    /**
     * Builds a self-signed certificate with okhttp's HeldCertificate, adding each given string as
     * a subject alternative name; cert() with no arguments carries none.
     */
    private fun cert(vararg sans: String) =
        HeldCertificate.Builder().apply { sans.forEach { addSubjectAlternativeName(it) } }.build().certificate

    @Test
    fun edgeIdIsLowercaseUuidOnly() {
        assertTrue(EdgeIdentity.isEdgeId(id))
        assertFalse(EdgeIdentity.isEdgeId(id.uppercase()))
        assertFalse(EdgeIdentity.isEdgeId("{$id}"))
        assertFalse(EdgeIdentity.isEdgeId(null))
        assertEquals("$id${EdgeIdentity.SUFFIX}", EdgeIdentity.dnsName(id))
        assertThrows(IllegalArgumentException::class.java) { EdgeIdentity.dnsName("edge-1") }
    }

    @Test
    fun certificateYieldsIdOnlyFromSingleEdgeDnsNameWithoutIpSan() {
        assertEquals(id, EdgeIdentity.edgeIdFromCertificate(cert("$id${EdgeIdentity.SUFFIX}")))
        // An IP address next to the edge name voids the match, and so does a second DNS name on
        // the next line.
        assertNull(EdgeIdentity.edgeIdFromCertificate(cert("$id${EdgeIdentity.SUFFIX}", "10.0.0.5")))
        assertNull(EdgeIdentity.edgeIdFromCertificate(cert("$id${EdgeIdentity.SUFFIX}", "box.local")))
        assertNull(EdgeIdentity.edgeIdFromCertificate(cert("$id.example.com")))
        // The suffix is right but the prefix is not a UUID, so the result is null.
        assertNull(EdgeIdentity.edgeIdFromCertificate(cert("node1${EdgeIdentity.SUFFIX}")))
        assertNull(EdgeIdentity.edgeIdFromCertificate(cert()))
    }
}
