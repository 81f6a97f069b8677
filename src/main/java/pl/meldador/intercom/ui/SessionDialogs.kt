/*
 * Shows the signed-in session's gating dialogs and the live transcript overlay. The processing
 * notice appears only after the processing state has arrived and until it is acknowledged; joining
 * sends the notice's fingerprint, and declining logs out. The notification prompt is decided by
 * NotificationPermissionPolicy from the SDK level, the current grant, a prompted flag kept in
 * shared preferences and a session-ready check. A Compose state mirrors that flag, so marking it
 * hides the dialog in the same session and keeps it hidden after restarts.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.ui.theme.AjaMuted

/**
 * The signed-in session's dialogs: the processing notice to acknowledge (or log out), then the
 * notification permission prompt once per install.
 */
@Composable
internal fun SessionDialogs(state: AppState, viewModel: IntercomViewModel) {
    // Both conditions are needed, so nothing is shown before the processing state arrives, even if
    // it is not acknowledged.
    if (state.processingStateReceived && !state.processingAcknowledged) {
        val processing = state.processing
        // The empty dismiss handler means back presses and outside taps do nothing, so the user
        // must either join, which acknowledges this exact fingerprint, or decline and log out.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.processing_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.processing_explanation))
                    if (!processing.known) Text(stringResource(R.string.processing_unknown))
                    if (processing.recordingActive) {
                        // Channel ids are sorted and then shown by name, falling back to the raw
                        // id when no name is known.
                        Text(stringResource(R.string.processing_recording, processing.recordingChannels.sorted().joinToString(", ") { state.channelNames[it] ?: it }))
                    }
                    if (processing.transcriptionActive) Text(stringResource(R.string.processing_stt))
                    if (processing.phraseCaptureActive) {
                        // Milliseconds are turned into whole seconds by integer division, so 90500
                        // shows as 90.
                        Text(stringResource(R.string.processing_phrases, (processing.phraseBufferTtlMs / 1000).toInt()))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.command(IntercomCommand.AcknowledgeProcessing(processing.fingerprint)) }) {
                    Text(stringResource(R.string.processing_join))
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::logout) { Text(stringResource(R.string.processing_decline)) }
            },
        )
    }

    val context = LocalContext.current
    // A private preferences file, so the prompted flag survives app restarts.
    val history = remember(context) { context.getSharedPreferences("aja_permission_history", Context.MODE_PRIVATE) }
    // Keyed on the preferences object; the state mirrors the stored flag so the dialog can be
    // hidden at once when it is marked.
    val prompted = remember(history) { mutableStateOf(history.getBoolean("notifications_prompted", false)) }
    // The result is ignored; granted is checked again on every recomposition through
    // checkSelfPermission.
    val requester = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Below the runtime-permission SDK level, granted is always false; the policy also receives
    // the SDK level, so it can tell that case apart.
    val granted = Build.VERSION.SDK_INT >= NotificationPermissionPolicy.RUNTIME_PERMISSION_MIN_SDK &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    val ready = NotificationPermissionPolicy.sessionReady(
        state.loggedIn,
        state.serviceRunning,
        state.processingStateReceived,
        state.processingAcknowledged,
        state.termsAccepted,
    )
    // Every exit calls markPrompted: dismissing, the later button, and the confirm button before
    // the system request. So this prompt does not come back whatever the user answers in the
    // system request.
    if (NotificationPermissionPolicy.shouldPromptForSession(Build.VERSION.SDK_INT, granted, prompted.value, ready)) {
        AlertDialog(
            onDismissRequest = { markPrompted(history, prompted) },
            title = { Text(stringResource(R.string.notification_permission_title)) },
            text = { Text(stringResource(R.string.notification_permission_rationale)) },
            confirmButton = {
                TextButton(onClick = {
                    markPrompted(history, prompted)
                    requester.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text(stringResource(R.string.notification_permission_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { markPrompted(history, prompted) }) {
                    Text(stringResource(R.string.notification_permission_later))
                }
            },
        )
    }
}

/** The live transcript phrases, newest last, each with its speaker. */
@Composable
internal fun LiveTranscripts(state: AppState, modifier: Modifier) {
    // With no phrases, the panel is not drawn at all, not even its background.
    if (state.liveTranscripts.isEmpty()) return
    Column(
        modifier
            .padding(12.dp)
            .background(Color(0xCC000000), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Phrases are map values, ordered by updatedAtMs ascending, so the most recently updated
        // phrase comes last even if it started earlier.
        state.liveTranscripts.values.sortedBy { it.updatedAtMs }.forEach { phrase ->
            Text(phrase.displayName, color = AjaMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text(phrase.text, color = Color.White, fontSize = 14.sp)
        }
    }
}
