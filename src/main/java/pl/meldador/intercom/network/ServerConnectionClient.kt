package pl.meldador.intercom.network

import okhttp3.OkHttpClient

import pl.meldador.intercom.model.ServerConfig

/**
 * Creates the client used for one concrete server. Non-edge endpoints use the
 * shared client; edge endpoints resolve their identity through [ServerIdentityDns].
 */
object ServerConnectionClient {
    fun forServer(baseClient: OkHttpClient, server: ServerConfig): OkHttpClient =
        if (!server.isEdge) {
            baseClient
        } else {
            baseClient.newBuilder()
                .dns(ServerIdentityDns(server.serverIdentity, server.host))
                .build()
        }

    /**
     * Client for probing an endpoint's identity: a fixed probe name resolves to the
     * server's host and the certificate is checked by [verifier].
     */
    internal fun forIdentityProbe(
        baseClient: OkHttpClient,
        server: ServerConfig,
        verifier: IdentityProbeVerifier,
    ): OkHttpClient =
        baseClient.newBuilder()
            .dns(ServerIdentityDns(EdgeIdentity.PROBE_HOST, server.host))
            .hostnameVerifier(verifier)
            .build()
}
