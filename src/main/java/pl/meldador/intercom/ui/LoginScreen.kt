/*
 * Renders the sign-in form from a LoginUiState and reports every edit through callbacks. Apart
 * from the typed access link, the form keeps no state of its own. LoginScreen starts or stops LAN
 * discovery with the connection mode. It then shows either the discovered servers or a typed host
 * and port, followed by the internet mode with its fields, the user and password, and the login
 * and access-link buttons. DiscoveredServers turns the DiscoveryState into a status line and a
 * radio list, and orgLookupText turns the organisation lookup into a hint. LoginField, LoginLabel
 * and LoginHint keep the fields and captions uniform.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.ConnectionMode
import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.model.InternetMode
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaYellow

/**
 * The sign-in form for [LoginUiState]: a discovered or typed server, the internet mode, the user
 * and password, or an access link.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    ui: LoginUiState,
    microphoneGranted: Boolean,
    modifier: Modifier,
    onConnectionModeChange: (ConnectionMode) -> Unit,
    onSelectDiscovered: (DiscoveredServer) -> Unit,
    onStartDiscovery: () -> Unit,
    onStopDiscovery: () -> Unit,
    onRetryDiscovery: () -> Unit,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onInternetModeChange: (InternetMode) -> Unit,
    onOrganizationCodeChange: (String) -> Unit,
    onUseOrganizationCode: () -> Unit,
    onSecondaryHostChange: (String) -> Unit,
    onSecondaryPortChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRequestPermissions: () -> Unit,
    onLogin: () -> Unit,
    onAccessLink: (String?) -> Unit,
) {
    // Discovery serves AUTO only: it runs there once the microphone is granted, and stops in MANUAL
    // so that no discovered server is picked for a typed address.
    LaunchedEffect(ui.connectionMode, microphoneGranted) {
        // Keyed on mode and permission, so granting the microphone later starts discovery without
        // a mode change. In AUTO without the microphone, neither callback is called.
        if (ui.connectionMode == ConnectionMode.MANUAL) onStopDiscovery()
        else if (microphoneGranted) onStartDiscovery()
    }
    // Saved across rotation. It lives only in this form and is handed to onAccessLink on the
    // button tap, not on each edit.
    val accessLink = rememberSaveable { mutableStateOf("") }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.app_name), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Without the microphone, the help text and the grant button appear near the top while the
        // rest of the form stays shown.
        if (!microphoneGranted) {
            Text(stringResource(R.string.permission_microphone_help), color = AjaYellow, fontSize = 13.sp)
            Button(onClick = onRequestPermissions) { Text(stringResource(R.string.grant_microphone)) }
        }

        LoginLabel(stringResource(R.string.connection_mode))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips only report a choice; which one is selected follows ui.connectionMode once
            // the state comes back.
            FilterChip(
                selected = ui.connectionMode == ConnectionMode.AUTO,
                onClick = { onConnectionModeChange(ConnectionMode.AUTO) },
                label = { Text(stringResource(R.string.mode_auto)) },
            )
            FilterChip(
                selected = ui.connectionMode == ConnectionMode.MANUAL,
                onClick = { onConnectionModeChange(ConnectionMode.MANUAL) },
                label = { Text(stringResource(R.string.mode_manual)) },
            )
        }
        // AUTO shows the discovered list in place of the host and port fields. The typed values
        // stay in ui, only hidden.
        if (ui.connectionMode == ConnectionMode.AUTO) {
            DiscoveredServers(ui, onSelectDiscovered, onRetryDiscovery)
        } else {
            LoginField(ui.host, onHostChange, stringResource(R.string.server_address), KeyboardType.Uri)
            LoginField(ui.port, onPortChange, stringResource(R.string.port), KeyboardType.Number)
        }

        LoginLabel(stringResource(R.string.internet_connection))
        // FlowRow wraps the three mode chips onto a second line when the width runs out.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = ui.internetMode == InternetMode.OFF,
                onClick = { onInternetModeChange(InternetMode.OFF) },
                label = { Text(stringResource(R.string.internet_mode_off)) },
            )
            // Cloud goes through useOrganizationCode, which also brings back a remembered
            // organisation when no valid code is typed.
            FilterChip(
                selected = ui.internetMode == InternetMode.CLOUD,
                onClick = onUseOrganizationCode,
                label = { Text(stringResource(R.string.internet_mode_client_id)) },
            )
            FilterChip(
                selected = ui.internetMode == InternetMode.PUBLIC_ADDRESS,
                onClick = { onInternetModeChange(InternetMode.PUBLIC_ADDRESS) },
                label = { Text(stringResource(R.string.internet_mode_public_address)) },
            )
        }
        // Each mode adds its own fields or hint under the chips; OFF takes no input at all.
        when (ui.internetMode) {
            InternetMode.OFF -> LoginHint(stringResource(R.string.internet_mode_off_hint))
            InternetMode.CLOUD -> {
                LoginField(ui.organizationCode, onOrganizationCodeChange, stringResource(R.string.client_id_label))
                // The lookup text replaces the cloud hint whenever there is one; OrgLookup.None
                // gives null, and the hint shows instead.
                LoginHint(orgLookupText(ui.orgLookup) ?: stringResource(R.string.org_code_cloud_hint))
            }
            InternetMode.PUBLIC_ADDRESS -> {
                LoginField(ui.secondaryHost, onSecondaryHostChange, stringResource(R.string.public_address_or_ip), KeyboardType.Uri)
                LoginField(ui.secondaryPort, onSecondaryPortChange, stringResource(R.string.port), KeyboardType.Number)
                LoginHint(stringResource(R.string.secondary_help))
            }
        }

        // Typing here and tapping a user chip below both go through onUsernameChange.
        LoginField(ui.username, onUsernameChange, stringResource(R.string.user))
        // The chip whose name equals the field exactly is selected; a name typed with extra spaces
        // selects none.
        if (ui.loginUsers.isNotEmpty()) {
            LoginLabel(stringResource(R.string.users))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ui.loginUsers.forEach { user ->
                    FilterChip(
                        selected = ui.username == user.username,
                        onClick = { onUsernameChange(user.username) },
                        label = { Text(user.username) },
                    )
                }
            }
        }
        // The remembered credential is used when no password is typed and the user is blank or
        // the remembered one.
        val remembered = ui.rememberedCredentialUsername
            ?.takeIf { ui.username.isBlank() || ui.username.trim() == it }
        // supportingText is null when nothing is remembered or the typed user differs. Example:
        // with "ops" remembered, " ops " matches after trim and shows the line, while "guest" does
        // not.
        OutlinedTextField(
            value = ui.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) },
            supportingText = remembered?.let { name -> @Composable { Text(stringResource(R.string.password_remembered, name)) } },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // A null error shows nothing.
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // Disabled while loading, so a second tap cannot start another login; the spinner is drawn
        // before the label.
        Button(onClick = onLogin, enabled = !ui.loading, modifier = Modifier.fillMaxWidth()) {
            if (ui.loading) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.login_connect))
        }

        HorizontalDivider()
        LoginField(accessLink.value, { accessLink.value = it }, stringResource(R.string.login_scan_qr_hint), KeyboardType.Uri)
        // Passes the raw field text, which may be empty; shares the loading lock with the login
        // button.
        OutlinedButton(
            onClick = { onAccessLink(accessLink.value) },
            enabled = !ui.loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login_scan_qr)) }
    }
}

/** AUTO mode: the discovery state, the servers found (one is picked) and a new search. */
@Composable
private fun DiscoveredServers(
    ui: LoginUiState,
    onSelectDiscovered: (DiscoveredServer) -> Unit,
    onRetryDiscovery: () -> Unit,
) {
    val discovery = ui.discoveryState
    // Maps every discovery state to one status line, so the row always has text.
    val status = when (discovery) {
        DiscoveryState.Idle -> stringResource(R.string.server_not_found_yet)
        // Each new cycle counts up from 1, so a higher number means a repeated search.
        is DiscoveryState.Searching ->
            stringResource(if (discovery.cycle > 1) R.string.still_searching else R.string.searching_lan)
        is DiscoveryState.Found -> if (discovery.servers.size == 1) {
            stringResource(R.string.found_server, discovery.servers.first().displayName)
        } else {
            stringResource(R.string.servers_found, discovery.servers.size)
        }
        DiscoveryState.Unavailable -> stringResource(R.string.not_found_lan)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner shows only while searching.
        if (discovery is DiscoveryState.Searching) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(status, modifier = Modifier.weight(1f), color = AjaMuted, fontSize = 13.sp)
        // Search again is offered in every state, including while a search runs.
        TextButton(onClick = onRetryDiscovery) { Text(stringResource(R.string.search_again)) }
    }
    (discovery as? DiscoveryState.Found)?.servers?.forEach { server ->
        val selected = server.serverId == ui.selectedServerId
        // The whole row is selectable with the radio-button role. The RadioButton gets a null
        // onClick, so each tap is handled once, by the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelectDiscovered(server) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(server.displayName, fontWeight = FontWeight.SemiBold)
                // Host and port are shown as found, joined by a colon.
                Text("${server.host}:${server.port}", color = AjaMuted, fontSize = 12.sp)
            }
        }
    }
}

/** The organisation lookup as a line of text, or null before any lookup. */
@Composable
private fun orgLookupText(lookup: OrgLookup): String? = when (lookup) {
    // None is the only case without text; the caller falls back to the cloud hint for it.
    OrgLookup.None -> null
    is OrgLookup.Searching -> stringResource(R.string.org_code_searching)
    is OrgLookup.Found -> if (lookup.entry.intercom != null) {
        // A found organisation without an intercom entry gets its own message, still naming the
        // organisation.
        stringResource(R.string.org_code_found, lookup.entry.displayName)
    } else {
        stringResource(R.string.org_code_no_intercom, lookup.entry.displayName)
    }
    is OrgLookup.Remembered -> stringResource(R.string.org_code_found, lookup.displayName)
    is OrgLookup.NotFound -> stringResource(R.string.org_code_unknown, lookup.code)
    is OrgLookup.Failed -> stringResource(R.string.org_code_unreachable)
}

/**
 * A full-width single-line outlined field; the keyboard type defaults to plain text.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
private fun LoginLabel(text: String) {
    Text(text, color = AjaMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun LoginHint(text: String) {
    Text(text, color = AjaMuted, fontSize = 12.sp)
}
