/*
 * Renders a form section where a one-off message is typed, sent with an optional read-aloud flag,
 * or saved into a chosen preset slot. PttxItemContent reads and writes state holders and callbacks
 * supplied by its caller. The private helpers below draw the length counter, the slot button label
 * and the slot menu, using those same state objects. To save a message, the user first picks a
 * slot from the menu, which writes saveSlot. The save button then builds a new preset list and
 * hands it to onSavePresets.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PTTX_MAX_CUSTOM_LENGTH
import pl.meldador.intercom.model.PTTX_MAX_PRESET_LENGTH
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.cleanPttxText
import pl.meldador.intercom.ui.theme.AjaMuted

/**
 * Keeps no values of its own. The text, speak flag, menu visibility and chosen slot all live in
 * caller-owned state holders, so every change here is visible to the caller.
 */
internal class PttxItemContent(
    private val canSend: Boolean,
    private val onSendCustom: (String, Boolean) -> Unit,
    private val customTextFocus: FocusRequester,
    private val presets: List<PttxPreset>,
    private val onSavePresets: (List<PttxPreset>) -> Unit,
    private val customText: MutableState<String>,
    private val customSpeak: MutableState<Boolean>,
    private val slotMenuOpen: MutableState<Boolean>,
    private val saveSlot: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(stringResource(R.string.pttx_one_off), fontWeight = FontWeight.Bold)
        // Each edit is cut to PTTX_MAX_CUSTOM_LENGTH characters, so a longer paste keeps only its
        // first part.
        OutlinedTextField(
            value = customText.value,
            onValueChange = { customText.value = it.take(PTTX_MAX_CUSTOM_LENGTH) },
            modifier = Modifier.fillMaxWidth().focusRequester(customTextFocus),
            placeholder = { Text(stringResource(R.string.pttx_custom_placeholder)) },
            supportingText = { PttxSupportingText(customText) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = remember(canSend, onSendCustom) {
                // The keyboard Send key calls sendCustom with canSend as its enabled flag; this
                // path is not tied to sendable. The actions are rebuilt only when canSend or
                // onSendCustom change, because the text and speak values are read through their
                // holders at key-press time.
                KeyboardActions(onSend = {
                    sendCustom(canSend, customText, onSendCustom, customSpeak)
                })
            },
            maxLines = 4,
            minLines = 2,
        )
        // The whole row toggles the flag, so tapping the icon or the label works like tapping the
        // checkbox.
        Row(
            modifier = Modifier.clickable { customSpeak.value = !customSpeak.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = customSpeak.value,
                onCheckedChange = { customSpeak.value = it },
            )
            // With no content description, accessibility services skip this icon.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
            Spacer(Modifier.width(7.dp))
            Text(stringResource(R.string.read_aloud), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Send is enabled only when sending is allowed and cleanPttxText returns non-null for the
        // text at the custom-length limit.
        val sendable = canSend && cleanPttxText(customText.value, PTTX_MAX_CUSTOM_LENGTH) != null
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = remember(canSend, onSendCustom) {
                    {
                        // Uses the same remember keys as the keyboard action; the text and speak
                        // state are read at click time.
                        sendCustom(
                            enabled = canSend,
                            customTextState = customText,
                            onSendCustom = onSendCustom,
                            customSpeakState = customSpeak,
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = sendable,
            ) { Text(stringResource(R.string.pttx_send)) }
            // The dropdown anchors to this box, so the menu opens at the slot button.
            Box(contentAlignment = Alignment.TopStart) {
                // The label is the one-based slot; for example, saveSlot 0 shows as position 1.
                OutlinedButton(onClick = { slotMenuOpen.value = true }) { SlotButtonContent(saveSlot) }
                DropdownMenu(
                    expanded = slotMenuOpen.value,
                    onDismissRequest = { slotMenuOpen.value = false },
                ) {
                    SlotMenuContent(
                        presets = presets,
                        saveSlot = saveSlot,
                        slotMenuOpen = slotMenuOpen,
                    )
                }
            }
        }
        // This checks against PTTX_MAX_PRESET_LENGTH, not the custom limit used by Send, so the
        // two buttons can disagree for the same text.
        TextButton(
            onClick = ::saveCurrentPreset,
            enabled = cleanPttxText(customText.value, PTTX_MAX_PRESET_LENGTH) != null,
        ) { Text(stringResource(R.string.pttx_save_slot)) }
    }

    // Overwrites the selected slot's message and speak flag with the cleaned custom text.
    private fun saveCurrentPreset() {
        // The text is rechecked at click time; if cleaning returns null, nothing is saved and the
        // callback is not called.
        val text = cleanPttxText(customText.value, PTTX_MAX_PRESET_LENGTH) ?: return
        // Works on a copy, so the caller receives a new list and the presets passed in are left as
        // they are.
        val updated = presets.toMutableList()
        // An out-of-range slot, such as index 3 with three presets, changes nothing, yet the
        // unchanged copy is still passed to onSavePresets.
        if (saveSlot.intValue in updated.indices) {
            // copy keeps the preset's other fields, such as its color, and replaces only the text
            // and speak flag.
            updated[saveSlot.intValue] = updated[saveSlot.intValue].copy(
                text = text,
                speak = customSpeak.value,
            )
        }
        onSavePresets(updated)
    }
}

// Counter under the one-off text field.
@Composable
private fun PttxSupportingText(customText: MutableState<String>) {
    // Counts raw characters before any cleaning; for example, five typed characters show as 5/
    // followed by the limit.
    Text("${customText.value.length}/$PTTX_MAX_CUSTOM_LENGTH", color = AjaMuted)
}

// The selected save slot, one-based.
@Composable
private fun SlotButtonContent(saveSlot: MutableIntState) {
    Text(stringResource(R.string.position_number, saveSlot.intValue + 1), maxLines = 1)
}

// One entry per preset slot; picking one selects it and closes the menu.
@Composable
private fun SlotMenuContent(presets: List<PttxPreset>, saveSlot: MutableIntState, slotMenuOpen: MutableState<Boolean>) {
    // Each entry's index is its list index, so a slot picked here is always within the presets'
    // range.
    presets.forEachIndexed { index, preset ->
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A small dot filled with the colour pttxColor gives for the preset's color
                    // value.
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .background(pttxColor(preset.color), CircleShape)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Numbered from one to match the slot button; for example, index 2 shows as
                    // "3." followed by the preset text.
                    Text("${index + 1}. ${preset.text}")
                }
            },
            onClick = {
                saveSlot.intValue = index
                slotMenuOpen.value = false
            },
        )
    }
}
