/*
 * Draws one user's row in a presence mixer. The row has a tappable header with identity, video
 * control, channel list and volume percentage, then a volume slider, the latest push-to-talk
 * entry, a history toggle and, for admins only, extra actions. PresenceUserMixerRow derives the
 * shown values from AppState and adapts the callback types, then hands everything to
 * PresenceUserMixerRowContent, which only lays them out. The two share one remembered flag: the
 * content sets it when the header is tapped, and the wrapper reads it to show a dialog with the
 * full name and channel list.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.BuzzerGesture
import pl.meldador.intercom.model.VolumeLimits
import pl.meldador.intercom.model.volumesLocked
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.ui.theme.AjaYellow

/**
 * Stateless layout: every value arrives computed from the caller, and its only write is setting
 * showFullNames to true when the header is tapped.
 */
@Composable
private fun PresenceUserMixerRowContent(
    user: PresenceMixerUser,
    state: AppState,
    showFullNames: MutableState<Boolean>,
    volume: Double,
    tint: Color?,
    historyExpanded: Boolean,
    speaking: Boolean,
    channelsText: String,
    onSetVolume: (Double) -> Unit,
    onToggleHistory: () -> Unit,
    onBuzz: (String) -> Unit,
    onLatchOn: () -> Unit,
    onLatchOff: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(start = 11.dp, top = 7.dp, end = 11.dp, bottom = 5.dp)
    ) {
        val showFullNamesLabel = stringResource(R.string.presence_show_full_names)
        // The unweighted children (video affordance and percentage) are measured first, then the
        // identity and the channel text split the remaining width 1.3 to 1, so either may be
        // ellipsised.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = showFullNamesLabel) { showFullNames.value = true }
        ) {
            PresenceUserIdentity(
                user.username,
                speaking,
                Modifier.weight(1.3f)
            )
            PresenceVideoAffordance(
                state,
                user.userId,
                user.username
            )
            Text(
                text = channelsText,
                color = Color(0xFF9AA8B8),
                fontSize = 11.sp,
                lineHeight = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            // The volume is a fraction shown as a whole percent, so 0.5 becomes "50%" through
            // roundToInt. Without a tint the text falls back to a fixed color.
            Text(
                text = "${(volume * 100).roundToInt()}%",
                color = tint ?: Color(0xFFB7C2CF),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        // The slider is disabled while the user config has volumes locked.
        PresenceVolumeSlider(
            volume,
            !state.userConfig.volumesLocked,
            onSetVolume
        )
        // Receives null when the map has no entry for this user.
        PttxPresenceLast(state.pttxLastByUser[user.userId])
        // Zero padding with a 32dp minimum height keeps the toggle compact while still leaving a
        // usable tap target.
        TextButton(
            onClick = onToggleHistory,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
            modifier = Modifier.heightIn(min = 32.dp)
        ) {
            PresenceUserHistoryLabel(historyExpanded)
        }
        // History is composed only while expanded, and a user with no recorded history gets an
        // empty list instead of null.
        if (historyExpanded) PttxPresenceHistory(state.pttxHistoryByUser[user.userId].orEmpty())
        // The latch state passed to the admin actions comes from adminTargetPttActive for this
        // user.
        if (state.isIntercomAdmin) {
            AdminRowActions(
                adminTargetPttActive(state, user.userId),
                onBuzz,
                onLatchOn,
                onLatchOff
            )
        }
    }
}

@Composable
internal fun PresenceUserMixerRow(
    state: AppState,
    user: PresenceMixerUser,
    historyExpanded: Boolean,
    onToggleHistory: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onBuzz: (Boolean) -> Unit,
    onLatchOn: () -> Unit,
    onLatchOff: () -> Unit,
) {
    // Plain remember keeps the flag while this row stays in composition. It is passed down as
    // MutableState so the content can open the dialog that this function shows.
    val showFullNames = remember { mutableStateOf(false) }
    // A user without a stored volume shows VolumeLimits.DEFAULT and so gets no tint.
    val volume = state.userVolumes[user.userId] ?: VolumeLimits.DEFAULT
    // A volume moved away from the default is highlighted.
    val tint = if (volume != VolumeLimits.DEFAULT) AjaYellow else null
    // True if the user id is in the active set of any channel; an empty map gives false.
    val speaking = state.audioActiveByChannel.values.any { user.userId in it }
    // With no channels the localized outside_channels text is shown. Otherwise the channel names
    // are joined with ", ", so two channels give "A, B".
    val channelsText = if (user.channelIds.isEmpty()) {
        stringResource(R.string.outside_channels)
    } else {
        user.channelIds.joinToString(", ") { presenceChannelName(state, it) }
    }
    // The slider reports a Double while the caller takes a Float, so the value is narrowed. The
    // buzz level is reduced to a flag that is true only for BuzzerGesture.LEVEL_EMERGENCY.
    PresenceUserMixerRowContent(
        user = user,
        state = state,
        showFullNames = showFullNames,
        volume = volume,
        tint = tint,
        historyExpanded = historyExpanded,
        speaking = speaking,
        channelsText = channelsText,
        onSetVolume = { onVolumeChange(it.toFloat()) },
        onToggleHistory = onToggleHistory,
        onBuzz = { level -> onBuzz(level == BuzzerGesture.LEVEL_EMERGENCY) },
        onLatchOn = onLatchOn,
        onLatchOff = onLatchOff,
    )
    // The row ellipsises the name and channels; the dialog shows them in full.
    if (showFullNames.value) {
        // Dismissing the dialog and pressing the done button both clear the flag, which removes
        // the dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { showFullNames.value = false },
            title = { Text(stringResource(R.string.presence_user_details)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(user.username, fontWeight = FontWeight.Bold)
                    Text(channelsText, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = { showFullNames.value = false }) { Text(stringResource(R.string.done)) }
            },
        )
    }
}
