package pl.meldador.intercom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import pl.meldador.intercom.model.getVolumesLocked
import pl.meldador.intercom.model.isIntercomAdmin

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
            Text(
                text = "${(volume * 100).roundToInt()}%",
                color = tint ?: Color(0xFFB7C2CF),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        PresenceVolumeSlider(
            volume,
            !getVolumesLocked(state.userConfig),
            onSetVolume
        )
        PttxPresenceLast(state.pttxLastByUser[user.userId])
        TextButton(
            onClick = onToggleHistory,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
            modifier = Modifier.heightIn(min = 32.dp)
        ) {
            PresenceHistoryButtonContent(historyExpanded)
        }
        // A user with no recorded history still gets the section, rendered from an empty list.
        if (historyExpanded) PttxPresenceHistory(state.pttxHistoryByUser[user.userId].orEmpty())
        // Buzz and latch controls appear only for intercom admins.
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
