/*
 * Builds the presence bottom sheet, which lists either the listened channels or the mixer users,
 * depending on the selected tab. The tab choice is read from the view model once, when the sheet
 * is first composed, and is written back on every tab click. A header item holds the title, the
 * tabs, the locked-volumes notice and the reset button, and the list items below it depend on the
 * tab. User items get three shared state holders: the user whose history is expanded and the
 * pending latch-on and latch-off requests. The two confirmation dialogs after the sheet read those
 * holders and call the view model only when the user confirms.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.BuzzerGesture
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.model.volumesLocked
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel
import pl.meldador.intercom.ui.theme.AjaYellow

/**
 * Who is where and who speaks, by listened channel or by user (the choice is remembered), with
 * the volume mixer, reset, and the admin's buzz and mic lock/release behind a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresenceSheet(state: AppState, viewModel: IntercomViewModel, onDismiss: () -> Unit) {
    // The remember has no key, so the stored choice is loaded only once; after that, the state
    // changes only through a tab click.
    val view = remember {
        mutableStateOf(if (viewModel.loadPresenceUsersView()) PresenceSheetView.USERS else PresenceSheetView.CHANNELS)
    }
    // A single nullable id shared by every user item, so at most one user's history is open at a
    // time; null means none is open.
    val expandedHistoryUserId = remember { mutableStateOf<String?>(null) }
    // A non-null value makes the matching confirmation dialog appear below; the user items set
    // these values and the dialogs clear them.
    val pendingLatchOn = remember { mutableStateOf<PendingLatchOn?>(null) }
    val pendingLatchOff = remember { mutableStateOf<PendingLatchOff?>(null) }
    val admin = state.isIntercomAdmin
    // Keyed on admin, so this runs when the sheet opens for an admin and again if admin turns from
    // false to true; it does nothing when admin turns false.
    LaunchedEffect(admin) { if (admin) viewModel.refreshAdminOnlineUsers() }

    // Sliders report Float, while the view model takes Double, so both volume callbacks widen the
    // value.
    val onSetChannelVolume: (String, Float) -> Unit = { id, v -> viewModel.setChannelVolume(id, v.toDouble()) }
    val onSetUserVolume: (String, Float) -> Unit = { id, v -> viewModel.setUserVolume(id, v.toDouble()) }
    // A held buzz sends the emergency level and a tap sends the plain buzz level.
    val onBuzz: (String, String, Boolean) -> Unit = { id, name, hold ->
        viewModel.sendBuzzer(id, name, if (hold) BuzzerGesture.LEVEL_EMERGENCY else BuzzerGesture.LEVEL_BUZZ)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = AjaPanel) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item {
                Text(stringResource(R.string.presence), fontSize = 18.sp, fontWeight = FontWeight.Black)
                // The selected index is the enum ordinal, so the tab list below must keep
                // PresenceSheetView's declaration order or the indicator would mark the wrong tab.
                TabRow(selectedTabIndex = view.value.ordinal, containerColor = AjaPanel) {
                    listOf(PresenceSheetView.CHANNELS to R.string.channels, PresenceSheetView.USERS to R.string.users)
                        .forEach { (tab, label) ->
                            Tab(
                                selected = view.value == tab,
                                onClick = {
                                    view.value = tab
                                    viewModel.savePresenceUsersView(tab == PresenceSheetView.USERS)
                                },
                                text = { Text(stringResource(label)) },
                            )
                        }
                }
                // The notice and the disabled state of the reset button both follow volumesLocked,
                // so a locked mixer shows why the reset button cannot be used.
                if (state.userConfig.volumesLocked) {
                    Text(stringResource(R.string.volumes_admin), color = AjaYellow, fontSize = 11.sp)
                }
                OutlinedButton(
                    onClick = viewModel::resetAllVolumes,
                    enabled = !state.userConfig.volumesLocked,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.reset_all_volumes))
                }
            }
            if (view.value == PresenceSheetView.CHANNELS) {
                // Sorting keeps the channel order stable between recompositions; each channel id
                // is also the lazy item key, and Compose rejects duplicate keys.
                val channels = state.listeningChannels.sorted()
                // When the list is empty, only this placeholder appears, because the items call
                // below then adds nothing.
                if (channels.isEmpty()) {
                    item { Text(stringResource(R.string.presence_none_listened), color = AjaMuted) }
                }
                items(channels, key = { it }) { channelId ->
                    PresenceSheetChannelItem(this, channelId, state, onSetChannelVolume)
                }
            } else {
                val users = presenceMixerUsers(state)
                if (users.isEmpty()) {
                    item { Text(stringResource(R.string.presence_nobody), color = AjaMuted) }
                }
                // Items are keyed by userId, so a user's row keeps its state while the list
                // reorders.
                items(users, key = { it.userId }) { user ->
                    PresenceSheetUserItem(
                        this, user, state, onSetUserVolume, onBuzz,
                        expandedHistoryUserId, pendingLatchOn, pendingLatchOff,
                    )
                }
            }
        }
    }

    // Confirming clears the pending value before calling forceLatchOn, so the dialog closes even
    // if the call fails; cancelling or dismissing only clears it.
    pendingLatchOn.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingLatchOn.value = null },
            title = { Text(stringResource(R.string.latch_enable_title)) },
            text = { Text(stringResource(R.string.latch_enable_message, pending.username)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingLatchOn.value = null
                    viewModel.forceLatchOn(pending.userId, pending.username)
                }) { Text(stringResource(R.string.latch_enable_title)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingLatchOn.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    // Same flow for releasing a user's mic; the third argument of forceLatchOff is passed as null
    // here.
    pendingLatchOff.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingLatchOff.value = null },
            title = { Text(stringResource(R.string.ptt_release_title)) },
            text = { Text(stringResource(R.string.ptt_release_message, pending.username)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingLatchOff.value = null
                    viewModel.forceLatchOff(pending.userId, pending.username, null)
                }) { Text(stringResource(R.string.release)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingLatchOff.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
