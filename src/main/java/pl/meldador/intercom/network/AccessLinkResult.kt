/*
 * Bundles what an access link yields: credentials plus optional server details.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.ServerConfig

data class AccessLinkResult(
    val token: String,
    val username: String,
    val lanServer: ServerConfig?,
    val serverId: String?,
    val remoteAccess: RemoteAccessPolicy.Advert?,
)
