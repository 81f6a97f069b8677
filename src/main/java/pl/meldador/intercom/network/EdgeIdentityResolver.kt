/*
 * Learns an EDGE server's identity with one probe request and remembers it per host and port.
 * resolve stores an ID only when the serverId reported by the server equals the ID the verifier
 * read from the certificate. Later, cached fills edgeId from that map without probing, and forget
 * drops the entry.
 */
package pl.meldador.intercom.network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import pl.meldador.intercom.model.ServerConfig

object EdgeIdentityResolver {
    private val learned = ConcurrentHashMap<String, String>()

    /**
     * Host is lowercased so differently cased names share one entry.
     */
    private fun key(server: ServerConfig) = "${server.host.lowercase()}:${server.port}"

    fun cached(server: ServerConfig): ServerConfig =
        if (server.isEdge && server.edgeId == null) server.withEdgeId(learned[key(server)]) else server

    fun forget(server: ServerConfig) {
        learned.remove(key(server))
    }

    fun resolve(baseClient: OkHttpClient, server: ServerConfig): ServerConfig {
        if (!server.isEdge || server.edgeId != null) return server
        val verifier = IdentityProbeVerifier()
        val url = "https://${EdgeIdentity.PROBE_HOST}:${server.port}/api/discovery-info"
        val reportedId = ServerConnectionClient.forIdentityProbe(baseClient, server, verifier)
            .newCall(Request.Builder().url(url).get().build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IOException("EDGE_IDENTITY_UNAVAILABLE ${response.code}")
                JSONObject(response.body?.string().orEmpty()).optString("serverId")
            }
        val certId = verifier.edgeId ?: throw IOException("EDGE_IDENTITY_UNAVAILABLE")
        // Any mismatch, including an empty or missing serverId, throws before the cache is
        // written.
        if (reportedId != certId) throw IOException("EDGE_IDENTITY_MISMATCH")
        learned[key(server)] = certId
        return server.withEdgeId(certId)
    }
}
