package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.ui.theme.AjaPanel

/** Quick audio sheet: the output routes and the input source; a choice closes it like a menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioRouteSheet(state: AppState, viewModel: IntercomViewModel, onDismiss: () -> Unit) {
    val open = remember { mutableStateOf(true) }
    LaunchedEffect(open.value) { if (!open.value) onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = AjaPanel) {
        Column(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 24.dp)) {
            Text(stringResource(R.string.audio_quick_title), fontSize = 18.sp, fontWeight = FontWeight.Black)
            SectionLabel(stringResource(R.string.audio_output_section))
            AudioRouteMenuContent(state, viewModel, open)
            SectionLabel(stringResource(R.string.audio_input_source))
            InputSourceMenuContent(state, viewModel, open)
        }
    }
}
