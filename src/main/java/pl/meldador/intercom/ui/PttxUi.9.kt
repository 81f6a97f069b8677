package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PTTX_COLOR_OPTIONS
import pl.meldador.intercom.model.PTTX_PRIORITIES
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.normalizePttxPriority
import pl.meldador.intercom.model.suggestPttxSpeak
import pl.meldador.intercom.ui.theme.AjaMuted

// Full editor for one PTTX item: label, text field, colour menu, priority buttons and the speak toggle.
@Composable
private fun PttxFullEditorRow(
    label: String,
    item: PttxItem,
    onChange: (PttxItem) -> Unit
) {
    // Menu open state lives only in this composition and is not part of the item, so it is never
    // sent through onChange.
    val colorMenuExpanded = remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            label,
            color = AjaMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        // The field always shows item.text, so typing has no visible effect unless the caller
        // feeds the copied item back in.
        OutlinedTextField(
            value = item.text,
            onValueChange = { onChange(item.copy(text = it)) },
            label = { Text(stringResource(R.string.pttx_empty)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // The Box wraps the button and the menu so the DropdownMenu opens anchored at the button.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { colorMenuExpanded.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(pttxColor(item.color), CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(pttxColorLabel(item.color), maxLines = 1)
            }
            DropdownMenu(
                expanded = colorMenuExpanded.value,
                onDismissRequest = { colorMenuExpanded.value = false }
            ) {
                PTTX_COLOR_OPTIONS.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .background(pttxColor(option.id), CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(pttxColorLabel(option.id))
                            }
                        },
                        onClick = {
                            onChange(item.copy(color = option.id))
                            colorMenuExpanded.value = false
                        }
                    )
                }
            }
        }
        Text(
            stringResource(R.string.pttx_priority),
            color = AjaMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            PTTX_PRIORITIES.forEach { priority ->
                val selected = normalizePttxPriority(item.defaultPriority) == priority
                val accent = pttxPriorityAccent(priority)
                // Each button gets an equal share of the row's width.
                OutlinedButton(
                    onClick = {
                        if (normalizePttxPriority(item.defaultPriority) != priority) {
                            // Changing priority also resets speak to that priority's suggested
                            // value.
                            onChange(
                                item.copy(
                                    defaultPriority = priority,
                                    speak = suggestPttxSpeak(priority)
                                )
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(
                        if (selected) 2.dp else 1.dp,
                        if (selected) accent else AjaMuted
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    Text(
                        pttxPriorityLabel(priority),
                        color = if (selected) accent else AjaMuted,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
        // Speak toggle; a reset button appears when it differs from the priority's suggestion.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChange(item.copy(speak = !item.speak)) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row click and the checkbox both change speak. The checkbox sets the value it
            // reports, while the row flips the current one.
            Checkbox(
                checked = item.speak,
                onCheckedChange = { checked -> onChange(item.copy(speak = checked)) }
            )
            // The text label beside the icon describes it, so the icon has no content description
            // of its own.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(7.dp))
            Text(
                stringResource(R.string.pttx_read_message),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The reset button appears only when speak differs from the suggestion. This check
            // passes the stored priority to suggestPttxSpeak without normalizing it.
            if (item.speak != suggestPttxSpeak(item.defaultPriority)) {
                // The weighted spacer pushes the reset button to the end of the row.
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = { onChange(item.copy(speak = suggestPttxSpeak(item.defaultPriority))) },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) { Text(stringResource(R.string.pttx_speak_reset)) }
            }
        }
    }
}
