package pl.meldador.intercom.network

import java.net.InetAddress

import okhttp3.Dns

/**
 * [Dns] that resolves [identity] (case-insensitively) via [connectHost] and
 * forwards every other hostname unchanged to [resolver].
 */
internal data class ServerIdentityDns(
    private val identity: String,
    private val connectHost: String,
    private val resolver: Dns = Dns.SYSTEM
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Only the identity name is redirected, so requests can keep it as the hostname while
        // actually connecting to connectHost.
        val target = if (hostname.equals(identity, ignoreCase = true)) connectHost else hostname
        return resolver.lookup(target)
    }
}
