package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.PTTX_COLOR_OPTIONS
import pl.meldador.intercom.model.cleanPttxText
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.ui.theme.ajaCyan
import pl.meldador.intercom.ui.theme.ajaMuted
import pl.meldador.intercom.ui.theme.ajaPanel

// One summary row for a PTT item: label, text, speech marker, priority marks and color dot.
@Composable
private fun PttxItemSummary(
    item: PttxItem,
    label: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed label width keeps item texts aligned across rows.
        Text(
            label,
            modifier = Modifier.width(78.dp),
            color = ajaMuted,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        // Weight 1f takes the leftover width, keeping the speech marker, priority mark and color
        // dot at the row's end. Long text is cut to one line.
        Text(
            item.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (item.speak) Text("🔊", fontSize = 11.sp, modifier = Modifier.padding(horizontal = 5.dp))
        // The priority is normalized before matching, so only HIGH and MEDIUM get a mark and any
        // other value shows none. The accent color still receives the raw value.
        when (normalizePttxPriority(item.defaultPriority)) {
            "HIGH" -> Text(
                "!!",
                color = pttxPriorityAccent(item.defaultPriority),
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(end = 4.dp)
            )
            "MEDIUM" -> Text(
                "!",
                color = pttxPriorityAccent(item.defaultPriority),
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(end = 4.dp)
            )
        }
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(pttxColor(item.color), CircleShape)
        )
    }
}

// Dialog editing a preset's main item and its two child items.
@Composable
private fun PttxPresetEditor(
    index: Int,
    preset: PttxPreset,
    onChange: (PttxPreset) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on preset, so a different preset passed in resets all three edits. The main item is
    // rebuilt from the preset's own fields.
    var main by remember(preset) {
        mutableStateOf(PttxItem(preset.text, preset.color, preset.speak, preset.defaultPriority))
    }
    // A missing child slot starts as empty text with the "neutral" color. Left empty, it is
    // filtered out on save, so a preset with fewer children keeps that count.
    var child1 by remember(preset) {
        mutableStateOf(preset.children.getOrElse(0) { PttxItem("", "neutral") })
    }
    var child2 by remember(preset) {
        mutableStateOf(preset.children.getOrElse(1) { PttxItem("", "neutral") })
    }
    // Save checks and stored texts use these cleaned values with a limit of 40. The editor fields
    // keep the raw text as typed.
    val cleanMain = cleanPttxText(main.text, 40)
    val cleanChild1 = cleanPttxText(child1.text, 40)
    val cleanChild2 = cleanPttxText(child2.text, 40)
    // Every item must use one of the known color ids.
    val colorsOk = listOf(main, child1, child2).all { item ->
        PTTX_COLOR_OPTIONS.any { it.id == item.color }
    }
    // Saving needs a non-empty main text and known colors. The second child may be filled only
    // when the first is, so a lone child is always stored first. Empty children are dropped on
    // save, so "a" and "" saves one child, while "" and "b" is refused.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val canSave = cleanMain.isNotEmpty() && colorsOk && (cleanChild1.isNotEmpty() || cleanChild2.isEmpty())
            TextButton(
                enabled = canSave,
                onClick = {
                    onChange(
                        preset.copy(
                            text = cleanMain,
                            color = main.color,
                            speak = main.speak,
                            defaultPriority = normalizePttxPriority(main.defaultPriority),
                            children = listOf(
                                PttxItem(cleanChild1, child1.color, child1.speak, child1.defaultPriority),
                                PttxItem(cleanChild2, child2.color, child2.speak, child2.defaultPriority)
                            ).filter { it.text.isNotEmpty() }
                        )
                    )
                }
            ) { Text("Zapisz", color = ajaCyan) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj", color = ajaMuted) } },
        title = { Text("${index + 1}. ${preset.text}") },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { PttxPresetPartEditor("Nazwa główna / wysyłka", main) { main = it } }
                item {
                    Text(
                        "Podrzędny 1",
                        color = ajaCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                item { PttxPresetPartEditor("Podrzędny 1 — nazwa", child1) { child1 = it } }
                item {
                    Text(
                        "Podrzędny 2",
                        color = ajaCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                item { PttxPresetPartEditor("Podrzędny 2 — nazwa", child2) { child2 = it } }
            }
        },
        containerColor = ajaPanel
    )
}
