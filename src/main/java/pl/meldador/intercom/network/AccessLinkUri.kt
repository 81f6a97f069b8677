/*
 * Turns an https join link into a secret and the servers to try. parse returns null for any link
 * it rejects. candidates classifies the host to choose endpoint kinds.
 */
package pl.meldador.intercom.network

import java.net.URI
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

object AccessLinkUri {
    private val SECRET = Regex("^[A-Za-z0-9_-]{43}$")
    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    data class Parsed(
        val candidates: List<ServerConfig>,
        val secret: String,
    )

    fun parse(raw: String?): Parsed? {
        val trimmed = raw?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return null
        // Brackets are stripped from IPv6 hosts so the colon check in candidates sees the bare
        // address.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotBlank() } ?: return null
        val path = uri.rawPath ?: return null
        if (!path.startsWith("/join/")) return null
        // Trailing slashes are dropped; the secret must be exactly 43 letters, digits, underscores
        // or hyphens.
        val secret = path.removePrefix("/join/").trimEnd('/')
        if (!SECRET.matches(secret)) return null
        // URI reports an absent port as -1, which falls back to 443.
        val port = uri.port.takeIf { it in 1..65535 } ?: 443
        return Parsed(candidates(host, port), secret)
    }

    fun candidates(host: String, port: Int): List<ServerConfig> {
        // IPv4 literals, IPv6 addresses, .local names and single-label hosts count as local:
        // intercom yields one LOCAL_EDGE entry, relay.example.com yields two.
        if (IPV4.matches(host) || host.contains(':') || host.endsWith(".local", ignoreCase = true) || !host.contains('.')) {
            return listOf(ServerConfig(host, port, EndpointKind.LOCAL_EDGE))
        }
        return listOf(
            ServerConfig(host, port, EndpointKind.AJA_CLOUD),
            ServerConfig(host, port, EndpointKind.MANUAL_PUBLIC),
        )
    }
}
