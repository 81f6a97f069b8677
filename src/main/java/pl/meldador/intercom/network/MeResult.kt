/*
 * Carries one user's profile: identity, role, feature flags, per-channel permissions keyed by
 * string, channels, preset data, and server, federation and remote-access settings.
 */
package pl.meldador.intercom.network

import pl.meldador.intercom.model.ChannelPermission
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.FederationState
import pl.meldador.intercom.model.ManagedUserConfig
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.ServerConfig

/**
 * pttxPresets and pttxRevision are nullable but have no default, so every caller must pass them,
 * even as null; canUseCamera defaults to true.
 */
data class MeResult(
    val username: String,
    val userId: String,
    val role: String,
    val canSendPtxt: Boolean,
    val canUseCamera: Boolean = true,
    val permissions: Map<String, ChannelPermission>,
    val channels: List<String>,
    val pttxPresets: List<PttxPreset>?,
    val pttxRevision: Long?,
    val userConfig: ManagedUserConfig,
    val cloudServer: ServerConfig? = null,
    val federationState: FederationState = FederationState.INACTIVE,
    val endpointKind: EndpointKind? = null,
    val primaryServerId: String? = null,
    val remoteAccess: RemoteAccessPolicy.Advert? = null,
)
