/*
 * Turns user-entered server address and port text into a ServerConfig, and classifies hosts as
 * local or private. parse strips a scheme and any path, takes a port from a bracketed IPv6 literal
 * or a single-colon host:port, then falls back to the port field or DEFAULT_PORT.
 * parseOptionalSecondary reuses parse and marks the result as a manual public endpoint.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

object ServerEndpoint {
    const val DEFAULT_PORT = 3026

    fun parse(rawHost: String, rawPort: String): ServerConfig {
        val cleaned = rawHost.replace(Regex(""), "")
        require(cleaned.isNotEmpty()) { "Podaj adres serwera" }
        var host = cleaned
            .removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("")
            .removePrefix("")
            .substringBefore('/')
        var embeddedPort: Int? = null

        // Bracketed IPv6 literal: "[fe80::1]:8443" gives host "fe80::1" and port 8443; end > 1
        // rejects "[]" and a missing closing bracket, where indexOf returns -1.
        if (host.startsWith('[')) {
            val end = host.indexOf(']')
            require(end > 1) { UiText.get(R.string.err_invalid_ipv6) }
            val afterBracket = host.substring(end + 1)
            if (afterBracket.startsWith(':')) {
                // A non-numeric suffix after the bracket leaves embeddedPort null, so the port
                // field is used instead.
                embeddedPort = afterBracket.substring(1).toIntOrNull()
            }
            host = host.substring(1, end)
        } else {
            val colonCount = host.count { it == ':' }
            // Exactly one colon may be host:port; more colons are left as an IPv6 address.
            if (colonCount == 1) {
                val candidatePort = host.substringAfterLast(':')
                // Only a numeric suffix is taken as the port.
                if (candidatePort.all(Char::isDigit)) {
                    embeddedPort = candidatePort.toIntOrNull()
                    host = host.substringBeforeLast(':')
                }
            }
        }

        val providedPort = rawPort.trim()
        // An embedded port always wins over the port field; a blank field gives 3026, and a
        // non-numeric one gives null, which fails the range check below.
        val port = embeddedPort
            ?: if (providedPort.isBlank()) DEFAULT_PORT else providedPort.toIntOrNull()
        require(port != null && port in 1..65535) { UiText.get(R.string.err_invalid_port) }
        // Input such as ":3026" leaves an empty host here and is rejected.
        require(host.isNotBlank()) { UiText.get(R.string.err_invalid_server_address) }

        return ServerConfig(host = host, port = port)
    }

    /** A blank host means there is no secondary endpoint. */
    fun parseOptionalSecondary(rawHost: String, rawPort: String): ServerConfig? =
        if (rawHost.isBlank()) null else parse(rawHost, rawPort).copy(kind = EndpointKind.MANUAL_PUBLIC)

    internal fun isLocalHost(host: String): Boolean {
        val lower = host.lowercase().trim(*charArrayOf())
        if (lower == "localhost" || lower.endsWith(".local") || lower == "::1" || lower.startsWith("") ||
            lower.startsWith("") || lower.startsWith("")
        ) return true
        val octets = lower.split(*charArrayOf()).mapNotNull(String::toIntOrNull).takeIf { it.size == 4 } ?: return false
        if (octets.any { it !in 0..255 }) return false
        // Matches 10/8, 172.16/12, 192.168/16, loopback 127/8 and link-local 169.254/16.
        return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168) || octets[0] == 127 || (octets[0] == 169 && octets[1] == 254)
    }
}
