/*
 * Renders one user's mixer row and turns its callbacks into calls or state writes that carry that
 * user's id and name. Three MutableState holders come from the caller. expandedHistoryUserId holds
 * a single id, so at most one row sharing it shows its history. Latch requests are only recorded
 * as pending.
 */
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
    pendingLatchOn: MutableState<PendingLatchOn?>,
    pendingLatchOff: MutableState<PendingLatchOff?>,
) {
    // Reading .value here subscribes this row to the holder, so it recomposes when another row
    // takes or clears the expansion.
    val historyExpanded = presenceSheetExpandedHistoryUserId(expandedHistoryUserId) == user.userId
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

private fun presenceSheetExpandedHistoryUserId(expanded: MutableState<String?>): String? = expanded.value

private fun presenceSheetToggleHistory(user: PresenceMixerUser, expanded: MutableState<String?>) {
    // A tap on the expanded row collapses it to null. A tap on any other row replaces the id,
    // which collapses the previous row.
    expanded.value = if (expanded.value == user.userId) null else user.userId
}

private fun presenceSheetUserVolume(onSet: (String, Float) -> Unit, user: PresenceMixerUser, value: Float) =
    onSet(user.userId, value)

/**
 * Adds the username to the id and passes holdForCall through unchanged.
 */
private fun presenceSheetBuzz(onBuzz: (String, String, Boolean) -> Unit, user: PresenceMixerUser, holdForCall: Boolean) =
    onBuzz(user.userId, user.username, holdForCall)

// The sheet confirms before acting, so a row only records which user is pending.
private fun presenceSheetPendingLatchOn(user: PresenceMixerUser, pending: MutableState<PendingLatchOn?>) {
    pending.value = PendingLatchOn(user.userId, user.username)
}

private fun presenceSheetPendingLatchOff(user: PresenceMixerUser, pending: MutableState<PendingLatchOff?>) {
    // This overwrites any earlier pending latch-off, so only the latest request waits.
    pending.value = PendingLatchOff(user.userId, user.username)
}
