package pl.meldador.intercom.network

import java.security.cert.X509Certificate

/**
 * Stable EDGE identifier. It is not an IP address and is projected into a DNS
 * name only for certificate verification. IP addresses remain transport data.
 */
object EdgeIdentity {
    const val SUFFIX = ".edge.talkback.example"
    const val PROBE_HOST = "identity.edge.talkback.example"
    /**
     * Lowercase hex only, so an uppercase UUID is not an EDGE id.
     */
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * X.509 GeneralName tags: 2 is dNSName, 7 is iPAddress.
     */
    private const val SAN_DNS = 2
    private const val SAN_IP = 7

    fun isEdgeId(value: String?): Boolean = value != null && UUID.matches(value)

    fun dnsName(edgeId: String): String {
        require(isEdgeId(edgeId)) { "invalid EDGE identity" }
        return "$edgeId$SUFFIX"
    }

    fun edgeIdFromCertificate(certificate: X509Certificate): String? {
        // A parse failure and a certificate without SANs both yield null.
        val sans = runCatching { certificate.subjectAlternativeNames }.getOrNull() ?: return null
        // The certificate must identify EDGE by a single EDGE DNS name; any IP SAN is rejected.
        if (sans.any { it[0] == SAN_IP }) return null
        val dns = sans.filter { it[0] == SAN_DNS }.map { it[1] as String }
        val name = dns.singleOrNull() ?: return null
        if (!name.endsWith(SUFFIX)) return null
        val edgeId = name.removeSuffix(SUFFIX)
        return edgeId.takeIf(::isEdgeId)
    }
}
