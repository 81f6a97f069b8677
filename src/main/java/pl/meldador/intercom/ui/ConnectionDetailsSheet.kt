package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.diag.NetworkHistoryPoint
import pl.meldador.intercom.diag.NetworkHistoryStore
import pl.meldador.intercom.diag.summarizeNetworkHistory
import pl.meldador.intercom.model.ActiveNetworkTransport
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.HybridDisplayState
import pl.meldador.intercom.model.LanRescanState
import pl.meldador.intercom.network.ConnectionRoute
import pl.meldador.intercom.ui.theme.AjaAmber
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel

/**
 * Connection details: status, endpoint, route, transport and ping, with Retry while not connected;
 * the LAN / internet / automatic endpoint preference; the LAN rescan and a switch to the address it
 * finds; the network history of the last hour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionDetailsSheet(state: AppState, viewModel: IntercomViewModel, onDismiss: () -> Unit) {
    val history = NetworkHistoryStore.history.collectAsState().value
    val connected = state.connectionStatus == ConnectionStatus.SIGNALING_CONNECTED ||
        state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AjaPanel,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.connection), fontSize = 18.sp, fontWeight = FontWeight.Black)
            DetailRow(stringResource(R.string.status), statusLabel(state, connected))
            DetailRow(stringResource(R.string.connection_host), endpointLabel(state, connected))
            DetailRow(stringResource(R.string.route), routeLabel(state))
            DetailRow(stringResource(R.string.transport), transportLabel(state.activeNetworkTransport))
            DetailRow(stringResource(R.string.ping), state.pingMs?.let { "$it ms" } ?: "—")
            if (!connected) {
                OutlinedButton(onClick = viewModel::retry, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.retry))
                }
            }

            SectionLabel(stringResource(R.string.connection_mode))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The service refuses the internet without a public address or cloud to reach.
                listOf(
                    EndpointPreference.AUTO to R.string.mode_auto,
                    EndpointPreference.FORCE_LAN to R.string.connection_lan,
                    EndpointPreference.FORCE_NET to R.string.connection_manual_internet,
                ).forEach { (preference, label) ->
                    FilterChip(
                        selected = state.endpointPreference == preference,
                        onClick = { viewModel.setEndpointPreference(preference) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }

            Text(stringResource(R.string.lan_rescan_help), color = AjaMuted, fontSize = 12.sp)
            when (val rescan = state.lanRescan) {
                LanRescanState.Scanning -> Text(stringResource(R.string.searching_lan), fontSize = 13.sp)
                is LanRescanState.Found -> {
                    Text(stringResource(R.string.found_server, "${rescan.displayName} · ${rescan.host}:${rescan.port}"), fontSize = 13.sp)
                    Button(
                        onClick = { viewModel.useDiscoveredLan(rescan.serverId, rescan.host, rescan.port) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.switch_lan)) }
                }
                LanRescanState.NotFound -> Text(stringResource(R.string.no_lan_access), color = AjaAmber, fontSize = 13.sp)
                LanRescanState.Idle -> Unit
            }
            if (state.lanRescan != LanRescanState.Scanning) {
                OutlinedButton(onClick = viewModel::scanLan, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.check_lan))
                }
            }

            SectionLabel("${stringResource(R.string.network_stability)} · ${stringResource(R.string.last_60_minutes)}")
            NetworkHistoryContent(history)
        }
    }
}

@Composable
private fun NetworkHistoryContent(history: List<NetworkHistoryPoint>) {
    if (history.isEmpty()) {
        Text(stringResource(R.string.network_history_empty), color = AjaMuted, fontSize = 12.sp)
        return
    }
    val summary = summarizeNetworkHistory(history, System.currentTimeMillis())
    DetailRow(stringResource(R.string.availability), summary.availabilityPct?.let { "%.1f %%".format(it) } ?: "—")
    DetailRow(stringResource(R.string.disconnects), "${summary.disconnectCount}")
    DetailRow(stringResource(R.string.longest_break), durationLabel(summary.longestOfflineMs))
    DetailRow(stringResource(R.string.ping_p95), summary.p95PingMs?.let { "$it ms" } ?: "—")
    // The latest figures the history carries, while connected.
    val latest = history.last().takeIf { it.connected }
    val metrics = listOfNotNull(
        latest?.pingMs?.let { "${stringResource(R.string.metric_rtt)} $it ms" },
        latest?.jitterMs?.let { "${stringResource(R.string.metric_jitter)} ${"%.0f".format(it)} ms" },
        latest?.lossRatio?.let { "${stringResource(R.string.metric_loss)} ${"%.1f".format(it * 100)} %" },
    )
    if (metrics.isNotEmpty()) Text(metrics.joinToString(" · "), fontSize = 12.sp)
    Text(stringResource(R.string.rtp_history_help), color = AjaMuted, fontSize = 11.sp)
}

@Composable
private fun DetailRow(label: String, value: String) {
    // Read out as one item: the label with its value.
    Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = AjaMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun statusLabel(state: AppState, connected: Boolean): String {
    val label = stringResource(
        when (state.connectionStatus) {
            ConnectionStatus.WEBRTC_CONNECTED -> R.string.connected
            ConnectionStatus.SIGNALING_CONNECTED -> R.string.conn_signaling_connected
            ConnectionStatus.CONNECTING -> R.string.alert_connecting
            ConnectionStatus.RECONNECTING -> R.string.alert_reconnecting
            ConnectionStatus.ERROR -> R.string.alert_error
            ConnectionStatus.DISCONNECTED -> R.string.connection_offline
        }
    )
    // While not connected the detail is the service's reason, e.g. the error.
    return if (connected || state.connectionDetail.isBlank()) label else "$label · ${state.connectionDetail}"
}

/** The endpoint's kind, and its address: the session's server, or the host the secondary was reached at. */
@Composable
private fun endpointLabel(state: AppState, connected: Boolean): String {
    val kind = stringResource(
        when (state.activeEndpointKind) {
            EndpointKind.LOCAL_EDGE -> R.string.connection_lan
            EndpointKind.AJA_CLOUD -> R.string.connection_cloud
            EndpointKind.MANUAL_PUBLIC -> R.string.connection_manual_internet
        }
    )
    val address = if (state.activeEndpointRole == EndpointRole.PRIMARY) {
        state.server?.transportAddress
    } else {
        state.connectionDetail.takeIf { connected }
    }
    return listOfNotNull(kind, address).joinToString(" · ")
}

/** LAN or internet as the server asserts it or the host suggests, with federation, failback and the server's reason. */
@Composable
private fun routeLabel(state: AppState): String {
    val serverRoute = state.serverConnectionPath?.let {
        ConnectionRoute.ServerRoute(it, reason = state.serverRouteReason, logicalHost = state.serverRouteLogicalHost)
    }
    val path = ConnectionRoute.resolve(state.connectionStatus, serverRoute, state.activeEndpointRole, state.server?.host).path
    val display = ConnectionRoute.displayState(state.connectionStatus, path, state.activeEndpointKind, state.federationState, state.failbackState)
    val label = stringResource(
        when (display) {
            HybridDisplayState.LAN -> R.string.connection_lan
            HybridDisplayState.LAN_FEDERATED -> R.string.connection_lan_federated
            HybridDisplayState.INTERNET_AJA_CLOUD -> R.string.connection_cloud
            HybridDisplayState.INTERNET_MANUAL -> R.string.connection_manual_internet
            HybridDisplayState.FAILBACK_PENDING -> R.string.connection_failback_pending
            HybridDisplayState.CONNECTING -> R.string.alert_connecting
            HybridDisplayState.OFFLINE -> R.string.connection_offline
        }
    )
    return listOfNotNull(label, state.serverRouteReason).joinToString(" · ")
}

@Composable
private fun transportLabel(transport: ActiveNetworkTransport?): String = stringResource(
    when (transport) {
        ActiveNetworkTransport.ETHERNET -> R.string.network_ethernet
        ActiveNetworkTransport.WIFI -> R.string.network_wifi
        ActiveNetworkTransport.CELLULAR -> R.string.network_cellular
        ActiveNetworkTransport.LTE -> R.string.network_lte
        ActiveNetworkTransport.FIVE_G -> R.string.network_5g
        null -> R.string.unknown
    }
)

@Composable
private fun durationLabel(ms: Long): String {
    val seconds = ms / 1_000
    return when {
        seconds < 60 -> stringResource(R.string.duration_seconds, seconds)
        seconds % 60 == 0L -> stringResource(R.string.duration_minutes, seconds / 60)
        else -> stringResource(R.string.duration_minutes_seconds, seconds / 60, seconds % 60)
    }
}
