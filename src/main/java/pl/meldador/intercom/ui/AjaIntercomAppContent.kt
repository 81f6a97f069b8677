package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pl.meldador.intercom.model.AppState

// Scaffold content: the login form until signed in, then the intercom screen.
internal class AjaIntercomAppContent(
    private val microphoneGranted: Boolean,
    private val viewModel: IntercomViewModel,
    private val requestPermissions: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val stateDelegate: State<AppState>,
    private val loginDelegate: State<LoginUiState>,
) {
    /**
     * The operator lets an instance be passed wherever a content lambda taking PaddingValues is
     * expected, such as the Scaffold content.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the state here makes this branch recompose when the login flag changes.
        if (!stateDelegate.value.loggedIn) {
            val ui = loginDelegate.value
            // This is a plain Boolean fixed at construction, so a new permission result shows only
            // after a new instance is built.
            val grantedSnapshot = microphoneGranted
            val contentModifier = Modifier.padding(padding)
            // Keyed on viewModel, each callback keeps the same instance across recompositions and
            // is rebuilt only when the view model changes.
            val onManualChangedFn1 = remember(viewModel) { AjaIntercomAppContent_onManualChanged(viewModel) }
            val onSelectDiscoveredFn2 = remember(viewModel) { AjaIntercomAppContent_onSelectDiscovered(viewModel) }
            val onDiscoverFn3 = remember(viewModel) { AjaIntercomAppContent_onDiscover(viewModel) }
            val onLanScanFn4 = remember(viewModel) { AjaIntercomAppContent_onLanScan(viewModel) }
            val onTestLanFn5 = remember(viewModel) { AjaIntercomAppContent_onTestLan(viewModel) }
            val onApplyLanRangeFn6 = remember(viewModel) { AjaIntercomAppContent_onApplyLanRange(viewModel) }
            val onLanBaseChangedFn7 = remember(viewModel) { AjaIntercomAppContent_onLanBaseChanged(viewModel) }
            val onLanStartChangedFn8 = remember(viewModel) { AjaIntercomAppContent_onLanStartChanged(viewModel) }
            val onLanEndChangedFn9 = remember(viewModel) { AjaIntercomAppContent_onLanEndChanged(viewModel) }
            val onExtensionNumberChangedFn10 = remember(viewModel) { AjaIntercomAppContent_onExtensionNumberChanged(viewModel) }
            val onPasswordFn11 = remember(viewModel) { AjaIntercomAppContent_onPassword(viewModel) }
            val onDisplayNameChangedFn12 = remember(viewModel) { AjaIntercomAppContent_onDisplayNameChanged(viewModel) }
            val onAuthModeChangedFn13 = remember(viewModel) { AjaIntercomAppContent_onAuthModeChanged(viewModel) }
            val onBearerTokenChangedFn14 = remember(viewModel) { AjaIntercomAppContent_onBearerToken(viewModel) }
            // This is passed through as given, because it comes from the constructor and not from
            // the view model.
            val onRequestPermissionsFn = requestPermissions
            val onLoginFn15 = remember(viewModel) { AjaIntercomAppContent_onLogin(viewModel) }
            val onSavePreferencesFn16 = remember(viewModel) { AjaIntercomAppContent_onSavePreferences(viewModel) }
            LoginScreen(
                ui = ui,
                microphoneGranted = grantedSnapshot,
                modifier = contentModifier,
                onManualChanged = onManualChangedFn1,
                onSelectDiscovered = onSelectDiscoveredFn2,
                onDiscover = onDiscoverFn3,
                onLanScan = onLanScanFn4,
                onTestLan = onTestLanFn5,
                onApplyLanRange = onApplyLanRangeFn6,
                onLanBaseChanged = onLanBaseChangedFn7,
                onLanStartChanged = onLanStartChangedFn8,
                onLanEndChanged = onLanEndChangedFn9,
                onExtensionNumberChanged = onExtensionNumberChangedFn10,
                onPasswordChanged = onPasswordFn11,
                onDisplayNameChanged = onDisplayNameChangedFn12,
                onAuthModeChanged = onAuthModeChangedFn13,
                onBearerTokenChanged = onBearerTokenChangedFn14,
                onRequestPermissions = onRequestPermissionsFn,
                onLogin = onLoginFn15,
                onSavePreferences = onSavePreferencesFn16,
            )
        } else {
            // The signed-in screen takes the view model directly, so it needs no wrapped
            // callbacks.
            IntercomScreen(
                state = stateDelegate.value,
                modifier = Modifier.padding(padding),
                viewModel = viewModel,
                snackbar = snackbar,
            )
        }
    }
}
