package pl.meldador.intercom.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.cleanPttxText
import pl.meldador.intercom.model.defaultPttxPresets
import pl.meldador.intercom.ui.theme.ajaPanel

/**
 * Bottom sheet for sending PTTx presets or custom text, with a preset editor
 * and a confirmation dialog for restoring the default presets.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PttxSheet(
    presets: List<PttxPreset>,
    enabled: Boolean,
    onSendPreset: (PttxPreset, String) -> Unit,
    onSendCustom: (text: String, activates: Boolean) -> Unit,
    onSavePresets: (List<PttxPreset>) -> Unit,
    onDismiss: () -> Unit,
) {
    val customTextState = remember { mutableStateOf("") }
    val customActivatesState = remember { mutableStateOf(false) }
    val selectedTabState = remember { mutableIntStateOf(0) }
    val editModeState = remember { mutableStateOf(false) }
    val editingIndexState = remember { mutableStateOf<Int?>(null) }
    val resetConfirmationOpenState = remember { mutableStateOf(false) }
    val customTextFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Focus the custom text field and open the keyboard shortly after the sheet appears.
    LaunchedEffect(Unit) {
        // The delay gives the field holding customTextFocus time to be composed, since
        // requestFocus on a FocusRequester not yet attached to a composed node throws.
        delay(250)
        customTextFocus.requestFocus()
        keyboard?.show()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ajaPanel,
    ) {
        // Arguments are positional, and several are MutableState<Boolean>, so a swapped pair still
        // compiles; keep this order in step with PttxSheetContent's parameters.
        PttxSheetContent(
            enabled,
            onSendCustom,
            presets,
            onSavePresets,
            onSendPreset,
            customTextFocus,
            customTextState,
            customActivatesState,
            editModeState,
            selectedTabState,
            editingIndexState,
            resetConfirmationOpenState,
        )
    }

    // The editor shows only while an index is set and still points into presets; if the list
    // shrank, nothing renders but the index stays set.
    getEditingIndex(editingIndexState)?.let { index ->
        presets.getOrNull(index)?.let { preset ->
            PttxPresetEditor(
                index,
                preset,
                { edited ->
                    val updated = presets.toMutableList().apply {
                        // Edits a copy, so the caller's list is untouched, and the list size never
                        // changes.
                        if (index in indices) this[index] = edited
                    }
                    onSavePresets(updated)
                    // Clearing the index after saving is what closes the editor.
                    setEditingIndex(editingIndexState, null)
                },
                onDismiss = { setEditingIndex(editingIndexState, null) },
            )
        }
    }
    // Confirming replaces the whole list with defaultPttxPresets(), dropping every edit made with
    // the preset editor.
    if (getResetConfirmationOpen(resetConfirmationOpenState)) {
        AlertDialog(
            onDismissRequest = { setResetConfirmationOpen(resetConfirmationOpenState, false) },
            containerColor = ajaPanel,
            title = { Text("Przywrócić presety?") },
            text = { Text("Wszystkie ręczne nazwy i kolory zostaną zastąpione domyślnym zestawem.") },
            confirmButton = {
                Button(
                    onClick = {
                        onSavePresets(defaultPttxPresets())
                        setResetConfirmationOpen(resetConfirmationOpenState, false)
                    },
                ) { Text("Przywróć") }
            },
            dismissButton = {
                TextButton(onClick = { setResetConfirmationOpen(resetConfirmationOpenState, false) }) { Text("Anuluj") }
            },
        )
    }
}

private fun getCustomText(state: MutableState<String>): String = state.value

private fun getCustomActivates(state: MutableState<Boolean>): Boolean = state.value

private fun setCustomActivates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun getEditMode(state: MutableState<Boolean>): Boolean = state.value

private fun setEditMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEditingIndex(state: MutableState<Int?>): Int? = state.value

private fun getResetConfirmationOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setResetConfirmationOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sendCustom(
    enabled: Boolean,
    customTextState: MutableState<String>,
    onSendCustom: (text: String, activates: Boolean) -> Unit,
    customActivatesState: MutableState<Boolean>,
) {
    // When disabled, nothing is sent and the typed text is kept.
    if (!enabled) return
    // A null result sends nothing and leaves the field as typed.
    val text = cleanPttxText(getCustomText(customTextState), 160)
    if (text != null) {
        onSendCustom(text, getCustomActivates(customActivatesState))
        // The field is cleared only after a successful send.
        setCustomText(customTextState, "")
    }
}
