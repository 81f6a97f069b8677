package pl.meldador.intercom.model

/** Intercom host discovered on the LAN. */
data class DiscoveredServer(
    val serverId: String,
    val displayName: String,
    val host: String,
    val port: Int,
)
