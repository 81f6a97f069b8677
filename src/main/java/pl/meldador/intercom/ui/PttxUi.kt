package pl.meldador.intercom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.ui.theme.ajaBlue
import pl.meldador.intercom.ui.theme.ajaGreen
import pl.meldador.intercom.ui.theme.ajaMuted
import pl.meldador.intercom.ui.theme.ajaRed
import pl.meldador.intercom.ui.theme.ajaYellow

/**
 * Unknown color ids fall back to muted, which pairs with the neutral label.
 */
fun pttxColor(id: String) = when (id) {
    "yellow" -> ajaYellow
    "red" -> ajaRed
    "blue" -> ajaBlue
    "green" -> ajaGreen
    else -> ajaMuted
}

@Composable
internal fun pttxColorLabel(color: String): String = stringResource(
    when (color) {
        "yellow" -> R.string.color_yellow
        "red" -> R.string.color_red
        "blue" -> R.string.color_blue
        "green" -> R.string.color_green
        else -> R.string.neutral
    }
)

/**
 * Only these four fields come from the child; every other field keeps the preset's own value.
 */
private fun PttxPreset.withChild(child: PttxItem) = copy(
    color = child.color,
    text = child.text,
    speak = child.speak,
    defaultPriority = child.defaultPriority,
)

@Composable
fun pttxPriorityLabel(priority: String): String = stringResource(
    when (normalizePttxPriority(priority)) {
        "HIGH" -> R.string.pttx_priority_high
        "MEDIUM" -> R.string.pttx_priority_medium
        else -> R.string.pttx_priority_low
    }
)

/**
 * Priority is normalized first, so anything not HIGH or MEDIUM gets the muted accent, matching the
 * low label.
 */
fun pttxPriorityAccent(priority: String): Color = when (normalizePttxPriority(priority)) {
    "HIGH" -> ajaRed
    "MEDIUM" -> ajaYellow
    else -> ajaMuted
}
