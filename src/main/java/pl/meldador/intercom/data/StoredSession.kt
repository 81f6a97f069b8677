/*
 * The saved login session: primary server, token and username, optional secondary, cloud and
 * advertised public endpoints, the server id and the token issuer kind.
 */
package pl.meldador.intercom.data

import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

data class StoredSession(
    val server: ServerConfig,
    val token: String,
    val username: String,
    val secondaryServer: ServerConfig? = null,
    val serverId: String? = null,
    val cloudServer: ServerConfig? = null,
    val advertisedPublicServer: ServerConfig? = null,
    // Rodzaj wezla, ktory wystawil ten credential.
    val tokenIssuerKind: EndpointKind = EndpointKind.LOCAL_EDGE,
)
