/*
 * Builds the rows of the presence sheet. PresenceChannelMixerRow reads a channel's users, speakers
 * and volume from AppState and feeds the volume into PresenceVolumeSlider, which follows the
 * finger during a drag. PresenceVideoAffordance and VideoCommandIcon send video commands straight
 * to IntercomRuntime instead of through a callback. AdminRowActions tells a tap from a hold on
 * BUZZ by sharing a hold start time with buzzHold. While the hold lasts, a clock ticks so that the
 * red fill and the armed colour follow BuzzerGesture.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FeaturedVideo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.BuzzerGesture
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.VolumeLimits
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.model.volumesLocked
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.ui.theme.AjaAmber
import pl.meldador.intercom.ui.theme.AjaGreen
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaRed
import pl.meldador.intercom.ui.theme.AjaVideo
import pl.meldador.intercom.ui.theme.AjaYellow

/** Presence-sheet row for one listened channel: who is there, who speaks, and its volume. */
@Composable
internal fun PresenceChannelMixerRow(
    state: AppState,
    channelId: String,
    onVolumeChange: (Float) -> Unit,
) {
    val users = channelPresenceUsers(state, channelId)
    val speakers = activeSpeakerNames(state, channelId)
    // A channel with no entry in channelVolumes shows and edits the default volume.
    val volume = state.channelVolumes[channelId] ?: VolumeLimits.DEFAULT
    Column(modifier = Modifier.padding(start = 11.dp, top = 7.dp, end = 11.dp, bottom = 5.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                presenceChannelName(state, channelId),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                pluralStringResource(R.plurals.people_count, users.size, users.size),
                color = AjaMuted,
                fontSize = 11.sp,
            )
            // Shown as a percent, for example 0.85 times 100 gives 85, shown as 85%. It turns
            // yellow whenever the value differs from the default.
            Text(
                "${(volume * 100).roundToInt()}%",
                color = if (volume != VolumeLimits.DEFAULT) AjaYellow else Color(0xFFB7C2CF),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Names are joined by commas and cut at two lines; an empty channel shows the nobody text.
        Text(
            if (users.isEmpty()) stringResource(R.string.presence_nobody) else users.joinToString(", ") { it.username },
            color = AjaMuted,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The speaking line appears only while someone on the channel speaks.
        if (speakers.isNotEmpty()) {
            Text(
                stringResource(R.string.speaking_users, speakers.joinToString(", ")),
                color = AjaGreen,
                fontSize = 11.sp,
            )
        }
        // Locked volumes disable the slider; the slider's Double is narrowed to Float for
        // onVolumeChange.
        PresenceVolumeSlider(volume, !state.userConfig.volumesLocked) { onVolumeChange(it.toFloat()) }
    }
}

@Composable
internal fun PresenceUserIdentity(username: String, speaking: Boolean, modifier: Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier,
    ) {
        // A green dot while speaking, a faint muted one otherwise.
        Box(
            Modifier
                .size(8.dp)
                .background(if (speaking) AjaGreen else AjaMuted.copy(alpha = .35f), CircleShape),
        )
        Text(
            username,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A camera icon while the user publishes live video; a tap watches it. For an admin, a second icon
 * makes it the main video for everyone, unless it is already. Nothing otherwise.
 */
@Composable
internal fun PresenceVideoAffordance(state: AppState, userId: String, username: String) {
    // Takes the user's first live source; with none, the function returns before drawing anything.
    val source = state.video.sources.firstOrNull { it.userId == userId && it.live } ?: return
    // Admin only, and hidden when this source is already the main video.
    if (state.isIntercomAdmin && source.producerId != state.video.mainProducerId) {
        VideoCommandIcon(Icons.Default.FeaturedVideo, stringResource(R.string.video_set_main_user, username), IntercomCommand.SetMainVideo(source.producerId))
    }
    // Watching is offered to every viewer for any live source of this user.
    VideoCommandIcon(Icons.Default.Videocam, stringResource(R.string.video_watch_user, username), IntercomCommand.WatchVideo(source.producerId))
}

@Composable
private fun VideoCommandIcon(icon: ImageVector, description: String, command: IntercomCommand) {
    // The clickable sits between size and padding, so the full 28 dp is tappable while the icon
    // draws inside the 4 dp inset.
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = AjaVideo,
        modifier = Modifier
            .size(28.dp)
            .clickable(role = Role.Button) { IntercomRuntime.command(command) }
            .padding(4.dp),
    )
}

@Composable
internal fun PresenceVolumeSlider(volume: Double, enabled: Boolean, onSetVolume: (Double) -> Unit) {
    // Follows the finger while dragging, even before the new volume comes back in the state.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // Every step of a drag is sent through onSetVolume, not just the end. onValueChangeFinished
    // drops the local value, so the slider follows the state again.
    Slider(
        value = dragged ?: volume.toFloat(),
        onValueChange = {
            dragged = it
            onSetVolume(it.toDouble())
        },
        onValueChangeFinished = { dragged = null },
        enabled = enabled,
        valueRange = VolumeLimits.MIN.toFloat()..VolumeLimits.MAX.toFloat(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Admin controls for one user: BUZZ (a tap buzzes, a hold past the threshold sends an
 * emergency), lock the user's mic on, and release it while the user is on air.
 */
@Composable
internal fun AdminRowActions(
    targetPttActive: Boolean,
    onBuzz: (String) -> Unit,
    onLatchOn: () -> Unit,
    onLatchOff: () -> Unit,
) {
    // The pointerInput(Unit) block is never restarted, so it reads onBuzz through this updated
    // state to always call the latest one.
    val currentOnBuzz by rememberUpdatedState(onBuzz)
    // Zero means no hold; any other value is the hold start in milliseconds, shared with buzzHold.
    val holdStartedAt = remember { mutableLongStateOf(0L) }
    val now = remember { mutableLongStateOf(0L) }
    // Ticks only while a hold is in progress, so the emergency fill can grow.
    LaunchedEffect(holdStartedAt.longValue) {
        // The loop rereads the state on each pass. It stops on the tick after the start goes back
        // to 0, and a new start value restarts the effect.
        while (holdStartedAt.longValue != 0L) {
            now.longValue = System.currentTimeMillis()
            delay(50)
        }
    }
    // Example: a hold started at 1000 and ticked at 1600 gives 600 ms; with no hold it is 0.
    val heldMs = if (holdStartedAt.longValue == 0L) 0L else now.longValue - holdStartedAt.longValue
    // Used as the fraction of the button width that the red rectangle fills.
    val progress = BuzzerGesture.progress(heldMs)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .heightIn(min = 32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(AjaAmber)
                .drawBehind { drawRect(AjaRed, size = size.copy(width = size.width * progress)) }
                .pointerInput(Unit) { awaitEachGesture { buzzHold({ currentOnBuzz(it) }, holdStartedAt) } }
                .semantics {
                    // Accessibility actions get a plain buzz, since they cannot hold the button.
                    role = Role.Button
                    onClick { currentOnBuzz(BuzzerGesture.LEVEL_BUZZ); true }
                }
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text(
                "BUZZ",
                color = if (BuzzerGesture.isArmed(heldMs)) Color.White else Color.Black,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        TextButton(onClick = onLatchOn) {
            Text(stringResource(R.string.latch_enable_title), fontSize = 12.sp)
        }
        // Release is enabled only while the target user is on air.
        TextButton(onClick = onLatchOff, enabled = targetPttActive) {
            Text(stringResource(R.string.release), fontSize = 12.sp)
        }
    }
}
