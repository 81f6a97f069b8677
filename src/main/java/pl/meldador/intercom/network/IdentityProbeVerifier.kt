/*
 * Passes only the probe host whose first X509 peer certificate yields an edge id, storing that id
 * in edgeId.
 */
package pl.meldador.intercom.network

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Uczy się certyfikatu bez zaufania do niego. */
internal class IdentityProbeVerifier : HostnameVerifier {
    /**
     * Volatile so other threads see the latest id; null until a verify call succeeds.
     */
    @Volatile
    var edgeId: String? = null
        private set

    override fun verify(hostname: String, session: SSLSession): Boolean {
        if (!hostname.equals(EdgeIdentity.PROBE_HOST, ignoreCase = true)) return false
        val certificate = runCatching {
            session.peerCertificates.firstOrNull() as? X509Certificate
        }.getOrNull() ?: return false
        val id = EdgeIdentity.edgeIdFromCertificate(certificate) ?: return false
        edgeId = id
        return true
    }
}
