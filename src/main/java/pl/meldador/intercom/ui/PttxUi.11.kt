package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxGestureBounds
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxMessage
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.ui.theme.ajaMuted

// Presence readouts (last signal and recent history) and the small state
// setter callbacks used by the control, sheet and preset editor screens.
@Composable
fun PttxPresenceLast(message: PttxMessage?) {
    // With no message, nothing is drawn and no refresh loop is started.
    if (message == null) return
    // Keyed on messageId, so a new message resets the clock instead of keeping the previous
    // message's time.
    val now = remember(message.messageId) { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the relative age every ten seconds
    LaunchedEffect(message.messageId) {
        // The loop ends only when the effect is cancelled, either by a new messageId or by leaving
        // composition.
        while (true) { delay(10_000); now.longValue = System.currentTimeMillis() }
    }
    // Clamping to zero keeps a message stamped slightly in the future from showing a negative age.
    // Integer division truncates, so 125,000 ms becomes 125 s.
    val age = ((now.longValue - message.createdAt).coerceAtLeast(0L)) / 1000
    // Whole units, truncated: 125 s shows as 2 minutes and 7,199 s as 1 hour.
    val ago = when {
        age < 60 -> stringResource(R.string.seconds_ago, age)
        age < 3600 -> stringResource(R.string.minutes_ago, age / 60)
        else -> stringResource(R.string.hours_ago, age / 3600)
    }
    Text("${message.text.uppercase()} · $ago", color = pttxColor(message.color), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
fun PttxPresenceHistory(messages: List<PttxMessage>) {
    // An empty list draws nothing, not even the heading.
    if (messages.isEmpty()) return
    Text(stringResource(R.string.recent_signals), color = ajaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // At most the first 20 messages are shown, in the order given.
    messages.take(20).forEach { message ->
        val time = remember(message.createdAt) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.createdAt)) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(time, modifier = Modifier.width(44.dp), color = ajaMuted, fontSize = 11.sp)
            Box(Modifier.padding(end = 8.dp).size(10.dp).background(pttxColor(message.color), CircleShape))
            Text(message.text.uppercase(), fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

/**
 * Each setter only assigns its argument to the state, which recomposes every reader of it.
 */
private fun PttxControlLambda5(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda8(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda11(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda14(x: MutableState<PttxPreset>, it: PttxPreset) { x.value = it }

private fun PttxControlLambda23(x: MutableState<PttxPreset>, it: PttxPreset) { x.value = it }

private fun PttxControlLambda26(x: MutableState<String>, it: String) { x.value = it }

private fun PttxControlLambda29(x: MutableState<String>, it: String) { x.value = it }

private fun PttxControlLambda32(x: MutableState<PttxGestureBounds>, it: PttxGestureBounds) { x.value = it }

private fun PttxControlLambda35(x: MutableState<PttxEdgeHit>, it: PttxEdgeHit) { x.value = it }

private fun PttxControlLambda38(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxControlLambda41(x: MutableState<PttxEdgeHit>, it: PttxEdgeHit) { x.value = it }

private fun PttxControlLambda44(x: MutableFloatState, it: Float) { x.floatValue = it }

private fun PttxSheetLambda99(x: MutableState<String>, it: String) { x.value = it }

private fun PttxSheetLambda105(x: MutableIntState, it: Int) { x.intValue = it }

private fun PttxSheetLambda111(x: MutableState<Int?>, it: Int?) { x.value = it }

private fun PttxPresetEditorLambda132(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }

private fun PttxPresetEditorLambda136(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }

private fun PttxPresetEditorLambda140(x: MutableState<PttxItem>, it: PttxItem) { x.value = it }
