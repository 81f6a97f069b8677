package pl.meldador.intercom.model

import pl.meldador.intercom.network.EdgeIdentity

data class ServerConfig(
    val host: String,
    val port: Int,
    val kind: EndpointKind = EndpointKind.LOCAL_EDGE,
    val edgeId: String? = null,
) {
    val isEdge: Boolean get() = kind != EndpointKind.AJA_CLOUD
    /**
     * Edge TLS identity comes only from a valid edgeId. Otherwise it falls back to a reserved
     * .invalid name that never resolves, never to the raw host.
     */
    val serverIdentity: String
        get() = if (!isEdge) host else edgeId?.takeIf(EdgeIdentity::isEdgeId)?.let(EdgeIdentity::dnsName)
            ?: "identity.edge.aja-intercom.invalid"
    val baseUrl: String
        get() = "https://${urlHost(serverIdentity)}:$port"
    val webSocketUrl: String
        get() = "wss://${urlHost(serverIdentity)}:$port/ws"
    val transportAddress: String get() = "${urlHost(host)}:$port"
    val diagnosticTarget: String get() = "connect=$transportAddress tlsIdentity=$serverIdentity"
    /**
     * Cloud configs and blank or invalid ids return this unchanged.
     */
    fun withEdgeId(id: String?): ServerConfig =
        if (isEdge && !id.isNullOrBlank() && EdgeIdentity.isEdgeId(id)) copy(edgeId = id) else this

    /**
     * Brackets bare IPv6 literals, so "::1" with port 443 gives "[::1]:443".
     */
    private fun urlHost(value: String): String = if (value.contains(':') && !value.startsWith('[')) "[$value]" else value
}
