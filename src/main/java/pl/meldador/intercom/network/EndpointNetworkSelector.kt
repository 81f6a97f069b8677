/*
 * Orders the primary and secondary server candidates using the active Android network. The
 * secondary goes first only when the primary host counts as local and the device seems to be off
 * the primary's network. For an IPv4 primary with known local addresses, that means no subnet
 * match; otherwise it means a cellular-only transport. A missing system service, network or
 * capabilities object keeps the primary first.
 */
package pl.meldador.intercom.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.ServerConfig

/** Selects the first endpoint likely reachable from the current network. */
object EndpointNetworkSelector {
    data class Candidate(val role: EndpointRole, val server: ServerConfig)

    fun orderedCandidates(context: Context, primary: ServerConfig, secondary: ServerConfig?): List<Candidate> {
        val primaryCandidate = Candidate(EndpointRole.PRIMARY, primary)
        /**
         * Without a secondary, the list holds only the primary.
         */
        val secondaryCandidate = secondary?.let { Candidate(EndpointRole.SECONDARY, it) } ?: return listOf(primaryCandidate)
        return if (shouldPreferSecondary(context, primary, secondary)) {
            listOf(secondaryCandidate, primaryCandidate)
        } else {
            listOf(primaryCandidate, secondaryCandidate)
        }
    }

    fun shouldPreferSecondary(context: Context, primary: ServerConfig, secondary: ServerConfig?): Boolean {
        if (secondary == null || !ServerEndpoint.isLocalHost(primary.host)) return false
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        val localIpv4 = manager.getLinkProperties(network)?.linkAddresses.orEmpty()
            .mapNotNull { link -> (link.address as? Inet4Address)?.hostAddress?.let { it to link.prefixLength } }
        val primaryIpv4 = parseIpv4(primary.host)
        if (primaryIpv4 != null && localIpv4.isNotEmpty()) {
            return !isIpv4OnLocalSubnet(primary.host, localIpv4)
        }
        val onLocalTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // Without a subnet match, prefer the secondary only on a cellular network
        // that has no Wi-Fi or Ethernet transport.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !onLocalTransport
    }

    /** Pure IPv4 check whether the host lies on one of the given local subnets. */
    internal fun isIpv4OnLocalSubnet(host: String, localIpv4: List<Pair<String, Int>>): Boolean {
        val target = parseIpv4(host) ?: return false
        return localIpv4.any { (address, prefix) ->
            val local = parseIpv4(address) ?: return@any false
            if (prefix !in 0..32) return@any false
            val mask = if (prefix == 0) 0L else 0xffffffffL shl (32 - prefix) and 0xffffffffL
            (target and mask) == (local and mask)
        }
    }

    private fun parseIpv4(value: String): Long? {
        var out = 0L
        val parts = value.trim().split('.')
        if (parts.size != 4) return null
        for (part in parts) {
            val octet = part.toIntOrNull() ?: return null
            if (octet !in 0..255) return null
            out = (out shl 8) or octet.toLong()
        }
        return out
    }
}
