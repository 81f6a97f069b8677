/*
 * Pairs an organization code and its display name with an optional intercom server.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.ServerConfig

data class OrgDirectoryEntry(
    val code: String,
    val displayName: String,
    val intercom: ServerConfig?,
)
