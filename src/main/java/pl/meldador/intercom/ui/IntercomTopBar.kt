/*
 * Draws the top strip of the signed-in screen and the connection warning under it. CompactTopBar
 * builds a route label from the connection status, endpoint kind and federation state. It then
 * lays out the identity, the route with its ping, and icon buttons that only call the given
 * callbacks; opening sheets is left to the caller. ConnectionAlertBar takes its accent colour and
 * title from the status and falls back to a generic line when the detail is blank. SectionLabel
 * gives channel grids their shared small heading style.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.FederationState
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.ui.theme.AjaAmber
import pl.meldador.intercom.ui.theme.AjaGreen
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel
import pl.meldador.intercom.ui.theme.AjaRed

/**
 * Top bar: identity, the connection route (opens the details), audio route, presence with the
 * unread PTTX count (hidden when [onOpenPtxt] is null) and settings.
 */
@Composable
fun CompactTopBar(
    state: AppState,
    onOpenSettings: () -> Unit,
    onOpenPtxt: (() -> Unit)?,
    onOpenAudioRoute: () -> Unit,
    onOpenConnectionDetails: () -> Unit,
) {
    // The same rule as IntercomScreen: signalling or WebRTC connected counts, and nothing else
    // does.
    val connected = state.connectionStatus == ConnectionStatus.SIGNALING_CONNECTED ||
        state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED
    // The first matching branch wins. Offline beats every endpoint, and cloud or manual public
    // endpoints beat federation. Only a remaining LAN endpoint whose federation is SYNCED shows as
    // federated.
    val routeLabel = stringResource(
        when {
            !connected -> R.string.connection_offline
            state.activeEndpointKind == EndpointKind.AJA_CLOUD -> R.string.connection_cloud
            state.activeEndpointKind == EndpointKind.MANUAL_PUBLIC -> R.string.connection_manual_internet
            state.federationState == FederationState.SYNCED -> R.string.connection_lan_federated
            else -> R.string.connection_lan
        }
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().background(AjaPanel).padding(start = 12.dp, end = 4.dp)
    ) {
        // Admins see their name inside the admin identity string, others the bare username;
        // weight(1f) lets the name take the spare width and shrink first.
        Text(
            text = if (state.isIntercomAdmin) {
                stringResource(R.string.topbar_admin_identity, state.username)
            } else {
                state.username
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = onOpenConnectionDetails) {
            // Green dot when connected, red otherwise, beside the route text.
            Box(Modifier.size(8.dp).background(if (connected) AjaGreen else AjaRed, CircleShape))
            Spacer(Modifier.width(6.dp))
            // listOfNotNull drops a null ping, so before the first measurement only the route
            // label shows, with no separator.
            Text(
                // The ping follows the route once measured, e.g. "LAN · 12 ms".
                text = listOfNotNull(routeLabel, state.pingMs?.let { "$it ms" }).joinToString(" · "),
                color = AjaMuted,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        IconButton(onClick = onOpenAudioRoute) {
            Icon(Icons.Default.Headset, contentDescription = stringResource(R.string.audio_quick_title))
        }
        // A null onOpenPtxt removes the presence button, and the unread badge goes with it.
        if (onOpenPtxt != null) {
            IconButton(onClick = onOpenPtxt) {
                // The badge shows the number of unread entries and is left out entirely at zero.
                BadgedBox(badge = {
                    if (state.pttxUnread.isNotEmpty()) Badge { Text("${state.pttxUnread.size}") }
                }) {
                    Icon(Icons.Default.People, contentDescription = stringResource(R.string.presence_content_description))
                }
            }
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings_content_description))
        }
    }
}

/** Strip under the top bar while connecting, failed or offline, with a Retry action. */
@Composable
fun ConnectionAlertBar(status: ConnectionStatus, detail: String, onRetry: () -> Unit) {
    // Only ERROR is red; CONNECTING and every other status passed in use amber.
    val accent = when (status) {
        ConnectionStatus.ERROR -> AjaRed
        else -> AjaAmber
    }
    // CONNECTING and ERROR have their own titles; any other status is shown as reconnecting.
    val title = stringResource(
        when (status) {
            ConnectionStatus.CONNECTING -> R.string.alert_connecting
            ConnectionStatus.ERROR -> R.string.alert_error
            else -> R.string.alert_reconnecting
        }
    )
    // The service's own detail wins; otherwise a generic line for the state.
    val detailText = detail.ifBlank {
        // CONNECTING gets its own generic line; ERROR and every other status use the offline line.
        stringResource(if (status == ConnectionStatus.CONNECTING) R.string.alert_connecting_detail else R.string.alert_offline_detail)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().background(accent.copy(alpha = 0.16f)).padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(detailText, color = AjaMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The padding comes after clickable, so the 8 dp around the Retry label is part of the
        // touch area.
        Row(Modifier.clickable(role = Role.Button, onClick = onRetry).padding(8.dp)) {
            ConnectionAlertBarRetryLabel(accent)
        }
    }
}

/** Small muted heading above a channel grid. */
@Composable
fun SectionLabel(text: String) {
    // Letter spacing and bold at 11 sp set these headings apart from the 12 sp body text in the
    // bars.
    Text(text, color = AjaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}
