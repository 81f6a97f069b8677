package pl.meldador.intercom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pl.meldador.intercom.model.AppState

@Composable
internal fun PresenceSheetUserItem(
    scope: LazyItemScope,
    user: PresenceMixerUser,
    state: AppState,
    onSetUserVolume: (String, Float) -> Unit,
    onBuzz: (String, String, Boolean) -> Unit,
    expandedHistoryUserId: MutableState<String?>,
    pendingLatchOn: MutableState<String?>,
    pendingLatchOff: MutableState<String?>,
) {
    // At most one user's history is open at a time, because every row compares its own id with the
    // single shared holder.
    val historyExpanded = presenceSheetExpandedHistoryUserId(expandedHistoryUserId) == user.userId
    // Each callback closes over this row's user, so the row never passes an id back.
    PresenceUserMixerRow(
        state = state,
        user = user,
        historyExpanded = historyExpanded,
        onToggleHistory = { presenceSheetToggleHistory(user, expandedHistoryUserId) },
        onVolumeChange = { value -> presenceSheetUserVolume(onSetUserVolume, user, value) },
        onBuzz = { holdForCall -> presenceSheetBuzz(onBuzz, user, holdForCall) },
        onLatchOn = { presenceSheetPendingLatchOn(user, pendingLatchOn) },
        onLatchOff = { presenceSheetPendingLatchOff(user, pendingLatchOff) },
    )
}
