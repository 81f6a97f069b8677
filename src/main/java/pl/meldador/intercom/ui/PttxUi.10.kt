package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxMessage
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.model.suggestPttxSpeak
import pl.meldador.intercom.ui.theme.ajaMuted
import pl.meldador.intercom.ui.theme.ajaPanel
import pl.meldador.intercom.ui.theme.ajaRed
import java.util.Locale

// Small helpers behind the full editor row, and the PttxOverlay composable, which shows a
// banner for an incoming message and dismisses it after a delay unless it is high priority.

// Item labels are cut to 40 characters.
private fun renameItem(onChange: (PttxItem) -> Unit, item: PttxItem, text: String) {
    onChange(item.copy(id = text.take(40)))
}

private fun toggleItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem) {
    onChange(item.copy(speak = !item.speak))
}

private fun setItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem, speak: Boolean) {
    onChange(item.copy(speak = speak))
}

private fun suggestItemSpeak(onChange: (PttxItem) -> Unit, item: PttxItem) {
    // This replaces the current speak flag with the value suggested for the item's default
    // priority.
    onChange(item.copy(speak = suggestPttxSpeak(item.defaultPriority)))
}

@Composable
fun PttxOverlay(
    message: PttxMessage?,
    channelNames: Map<String, String>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null message renders nothing, and returning before LaunchedEffect disposes any running
    // auto-dismiss timer.
    if (message == null) return
    val priority = normalizePttxPriority(message.priority)
    val isHigh = priority == "HIGH"

    // High priority messages stay until tapped; others close on their own.
    LaunchedEffect(message.messageId) {
        // The effect is keyed on messageId, so a new message restarts the timer while
        // recompositions of the same one do not.
        if (!isHigh) {
            // MEDIUM stays 6 s; any other non-HIGH priority stays 5 s.
            delay(if (priority == "MEDIUM") 6000L else 5000L)
            onDismiss()
        }
    }

    val marker = when (priority) {
        "HIGH" -> "HIGH !"
        "MEDIUM" -> "!"
        else -> ""
    }
    val borderWidth = when (priority) {
        "HIGH" -> 6.dp
        "MEDIUM" -> 5.dp
        else -> 4.dp
    }

    // Tapping anywhere on the banner dismisses it, which is the only way a HIGH message closes.
    Surface(
        modifier = modifier
            .fillMaxWidth(0.9f)
            .clickable(onClick = onDismiss),
        shape = RoundedCornerShape(16.dp),
        color = ajaPanel,
        shadowElevation = if (isHigh) 16.dp else 10.dp,
        border = BorderStroke(borderWidth, if (isHigh) ajaRed else pttxColor(message.color))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Blank parts are dropped, so a message with no marker, sender or channels never shows
            // a stray separator. Example: "! · sender · #CH 3 + #Stage", where channel 3 has a
            // blank name.
            val header = listOf(
                marker.takeIf { it.isNotEmpty() },
                message.senderName,
                message.channelIds.joinToString(" + ") { id ->
                    val name = channelNames[id] ?: ""
                    "#" + (if (name.isBlank()) "CH $id" else name)
                }
            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" \u00b7 ")

            Text(
                text = header,
                modifier = Modifier.fillMaxWidth(),
                color = if (marker.isNotEmpty()) pttxPriorityAccent(priority) else ajaMuted,
                fontSize = 13.sp,
                fontWeight = if (marker.isNotEmpty()) FontWeight.Black else FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(9.dp))
            // Locale.ROOT keeps uppercasing the same on every device locale.
            Text(
                text = message.text.uppercase(Locale.ROOT),
                modifier = Modifier.fillMaxWidth(),
                fontSize = if (isHigh) 24.sp else 22.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = if (isHigh) 27.sp else 25.sp
            )
            if (isHigh) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.pttx_high_dismiss_hint),
                    modifier = Modifier.fillMaxWidth(),
                    color = ajaMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
