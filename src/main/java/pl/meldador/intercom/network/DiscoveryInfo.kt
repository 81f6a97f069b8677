/*
 * Value record of a server's identity, versions and optional public host and port.
 */
package pl.meldador.intercom.network

data class DiscoveryInfo(
    val product: String,
    val serverId: String,
    val displayName: String,
    val discoveryVersion: String,
    val serverVersion: String,
    val publicHost: String?,
    val publicPort: Int?
)
