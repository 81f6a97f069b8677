/*
 * Holds an immutable snapshot of the login screen, so a change to any one field is made by copying
 * the whole state.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.model.ConnectionMode
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.model.InternetMode
import pl.meldador.intercom.model.LoginUserOption

/**
 * Every field has a default, so LoginUiState() is the empty starting form: AUTO connection, Idle
 * discovery, internet OFF, not loading and no error. Ports are kept as String, holding the text as
 * typed.
 */
data class LoginUiState(
    val connectionMode: ConnectionMode = ConnectionMode.AUTO,
    val discoveryState: DiscoveryState = DiscoveryState.Idle,
    val selectedServerId: String? = null,
    val host: String = "",
    val port: String = "",
    val internetMode: InternetMode = InternetMode.OFF,
    val organizationCode: String = "",
    val secondaryEnabled: Boolean = false,
    val secondaryHost: String = "",
    val secondaryPort: String = "",
    val loginUsers: List<LoginUserOption> = emptyList(),
    val username: String = "",
    val password: String = "",
    val rememberedCredentialUsername: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val orgLookup: OrgLookup = OrgLookup.None,
)
