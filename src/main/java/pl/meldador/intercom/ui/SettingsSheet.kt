/*
 * Builds the signed-in settings bottom sheet as one scrolling column. It reads the AppState passed
 * in and the view model's login state, and sends every change back through IntercomViewModel
 * setters or IntercomCommand values. The sheet keeps only local UI state: the audio group's three
 * menu flags, the two report fields and the measured top of the video group. When opened with
 * focusVideo, the video group's divider reports its position after layout, and a LaunchedEffect
 * then scrolls there. The language chips go through AppCompat's per-app locale, and the legal
 * links open as VIEW intents, with a toast when nothing can handle them.
 */
package pl.meldador.intercom.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import pl.meldador.intercom.BuildConfig
import pl.meldador.intercom.R
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.isIntercomAdmin
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel

/**
 * Settings while signed in: the account and Logout, internet access through the public
 * (secondary) address, behaviour, the audio group, the video group, the app language and the legal pages.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsSheet(state: AppState, viewModel: IntercomViewModel, focusVideo: Boolean, onDismiss: () -> Unit) {
    // The public address is edited in the same form fields as at sign-in.
    val login = viewModel.loginState.collectAsState().value
    // The audio group's menu flags are remembered at this level and handed to SettingsGroupContent
    // further down, so they live as long as the sheet does.
    val inputSourceMenu = remember { mutableStateOf(false) }
    val routeMenu = remember { mutableStateOf(false) }
    val latencyMenu = remember { mutableStateOf(false) }
    // The report fields start empty each time the sheet enters composition. They are sent,
    // trimmed, only when the report button is pressed, and the press does not clear them.
    val reportTarget = remember { mutableStateOf("") }
    val reportReason = remember { mutableStateOf("") }
    val context = LocalContext.current
    // True only when the first configured locale's language is Polish. Every other language
    // selects the English chip and the English legal links.
    val polish = LocalConfiguration.current.locales[0].language == "pl"
    val scroll = rememberScrollState()
    // -1 means the video group has not been laid out yet. The divider above that group writes its
    // y position within the scrolling column here, in pixels.
    val videoTop = remember { mutableIntStateOf(-1) }
    // Opened from the CAM control's long press: the video group is scrolled to once it is laid out.
    LaunchedEffect(focusVideo, videoTop.intValue >= 0) {
        // The effect is keyed on whether a position exists rather than on its value, so it runs
        // when the offset first turns non-negative and not on every later relayout. With videoTop
        // 1240, the sheet animates 1240 px down.
        if (focusVideo && videoTop.intValue >= 0) scroll.animateScrollTo(videoTop.intValue)
    }
    // skipPartiallyExpanded keeps the sheet from resting half open, so it goes straight to full
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AjaPanel,
    ) {
        // verticalScroll uses the same scroll state that the LaunchedEffect above animates.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.settings), fontSize = 20.sp, fontWeight = FontWeight.Bold)

            SettingsLabel(stringResource(R.string.settings_group_account))
            // Admins see their name inside the admin identity string; everyone else sees the bare
            // username.
            Text(
                if (state.isIntercomAdmin) stringResource(R.string.topbar_admin_identity, state.username) else state.username,
                fontWeight = FontWeight.SemiBold,
            )
            // Logout goes straight to the view model; onDismiss is not called here.
            OutlinedButton(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.logout_stop))
            }

            SettingsLabel(stringResource(R.string.settings_group_connection))
            // The switch only changes the login state; nothing reaches the session until the save
            // button below is pressed.
            SettingRow(
                stringResource(R.string.internet_mode_public_address),
                stringResource(R.string.secondary_help),
                login.secondaryEnabled,
            ) { viewModel.updateSecondaryEnabled(it) }
            // The host and port fields show only while the switch is on. The port is passed on as
            // typed text, even with the number keyboard.
            if (login.secondaryEnabled) {
                SettingsField(login.secondaryHost, viewModel::updateSecondaryHost, stringResource(R.string.public_address_or_ip), KeyboardType.Uri)
                SettingsField(login.secondaryPort, viewModel::updateSecondaryPort, stringResource(R.string.port), KeyboardType.Number)
            } else {
                Text(stringResource(R.string.internet_mode_off_hint), color = AjaMuted, fontSize = 12.sp)
            }
            // Saving with the switch off removes the public address from the session.
            Button(onClick = viewModel::applySecondaryServer, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.save_internet_access))
            }

            SettingsLabel(stringResource(R.string.settings_group_behavior))
            // Local device behaviours go through view-model setters, while the two remote-consent
            // switches below travel as IntercomCommand values.
            SettingRow(
                stringResource(R.string.keep_screen_awake),
                stringResource(R.string.keep_screen_awake_help),
                state.keepScreenAwake,
            ) { viewModel.setKeepAwake(it) }
            SettingRow(
                stringResource(R.string.offline_alarm),
                stringResource(R.string.offline_alarm_help),
                state.offlineBeepEnabled,
            ) { viewModel.setOfflineBeep(it) }
            // Microphone and camera consent share one command and differ only in the camera flag.
            SettingRow(
                stringResource(R.string.remote_microphone_opt_in),
                stringResource(R.string.remote_microphone_disclosure),
                state.remoteMicrophoneAllowed,
            ) { viewModel.command(IntercomCommand.SetRemoteConsent(camera = false, allowed = it)) }
            SettingRow(
                stringResource(R.string.remote_camera_opt_in),
                stringResource(R.string.remote_camera_disclosure),
                state.remoteCameraAllowed,
            ) { viewModel.command(IntercomCommand.SetRemoteConsent(camera = true, allowed = it)) }

            SettingsLabel(stringResource(R.string.report_title))
            SettingsField(reportTarget.value, { reportTarget.value = it }, stringResource(R.string.report_target), KeyboardType.Text)
            SettingsField(reportReason.value, { reportReason.value = it }, stringResource(R.string.report_reason), KeyboardType.Text)
            // Both fields are trimmed before sending. Empty values are not blocked here, so a
            // blank report still reaches the command.
            OutlinedButton(
                onClick = { viewModel.command(IntercomCommand.ReportContent(reportTarget.value.trim(), reportReason.value.trim())) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.report_send))
            }

            HorizontalDivider()
            // A new SettingsGroupContent is built on each recomposition. Its Content is called
            // inside this Column, so its rows take the sheet's 10 dp spacing.
            with(SettingsGroupContent(state, viewModel, inputSourceMenu, routeMenu, latencyMenu)) { Content() }

            // The divider's position is measured rather than the group's, so the scroll lands just
            // above the video label.
            HorizontalDivider(Modifier.onGloballyPositioned { videoTop.intValue = it.positionInParent().y.toInt() })
            VideoSettingsGroup(state, viewModel)

            SettingsLabel(stringResource(R.string.language))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips reflect the current configuration locale, not a stored AppCompat
                // choice. Any system language other than Polish therefore shows English as
                // selected.
                FilterChip(
                    selected = !polish,
                    onClick = { setAppLanguage("en") },
                    label = { Text(stringResource(R.string.language_english)) },
                )
                FilterChip(
                    selected = polish,
                    onClick = { setAppLanguage("pl") },
                    label = { Text(stringResource(R.string.language_polish)) },
                )
            }

            HorizontalDivider()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The privacy and terms pages follow the displayed language; the support page has
                // one address for both.
                TextButton(onClick = { openPublication(context, if (polish) BuildConfig.PRIVACY_URL_PL else BuildConfig.PRIVACY_URL_EN) }) {
                    Text(stringResource(R.string.publication_privacy))
                }
                TextButton(onClick = { openPublication(context, if (polish) BuildConfig.TERMS_URL_PL else BuildConfig.TERMS_URL_EN) }) {
                    Text(stringResource(R.string.publication_terms))
                }
                TextButton(onClick = { openPublication(context, BuildConfig.SUPPORT_URL) }) {
                    Text(stringResource(R.string.publication_support))
                }
            }
        }
    }
}

/** The app's own language, kept by AppCompat apart from the system's. */
private fun setAppLanguage(tag: String) {
    // Passing a single tag replaces any earlier per-app locale list with that one language.
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
}

/** A legal page opens in the browser; without one the user is told. */
private fun openPublication(context: Context, url: String) {
    try {
        // Only ActivityNotFoundException is caught, which is what startActivity throws when no app
        // handles the VIEW intent for the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.publication_open_failed, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A small muted bold caption used as the heading of each group, both here and in the video group.
 */
@Composable
internal fun SettingsLabel(text: String) {
    Text(text, color = AjaMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * A single-line, full-width field shared with the video group. The caller owns the value and
 * receives every edit, so nothing is stored here.
 */
@Composable
internal fun SettingsField(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
