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
            val onConnectionModeChangeFn1 = remember(viewModel) { ConnectionModeSetter(viewModel) }
            val onSelectDiscoveredFn2 = remember(viewModel) { DiscoveredServerSelector(viewModel) }
            val onStartDiscoveryFn3 = remember(viewModel) { StartDiscoveryAction(viewModel) }
            val onStopDiscoveryFn4 = remember(viewModel) { StopDiscoveryAction(viewModel) }
            val onRetryDiscoveryFn5 = remember(viewModel) { RetryDiscoveryAction(viewModel) }
            val onHostChangeFn6 = remember(viewModel) { HostUpdater(viewModel) }
            val onPortChangeFn7 = remember(viewModel) { PortUpdater(viewModel) }
            val onInternetModeChangeFn8 = remember(viewModel) { InternetModeSetter(viewModel) }
            val onOrganizationCodeChangeFn9 = remember(viewModel) { OrganizationCodeUpdater(viewModel) }
            val onUseOrganizationCodeFn10 = remember(viewModel) { UseOrganizationCodeAction(viewModel) }
            val onSecondaryHostChangeFn11 = remember(viewModel) { SecondaryHostUpdater(viewModel) }
            val onSecondaryPortChangeFn12 = remember(viewModel) { SecondaryPortUpdater(viewModel) }
            val onUsernameChangeFn13 = remember(viewModel) { UsernameUpdater(viewModel) }
            val onPasswordChangeFn14 = remember(viewModel) { PasswordUpdater(viewModel) }
            // This is passed through as given, because it comes from the constructor and not from
            // the view model.
            val onRequestPermissionsFn = requestPermissions
            val onLoginFn15 = remember(viewModel) { LoginAction(viewModel) }
            val onAccessLinkFn16 = remember(viewModel) { AccessLinkLogin(viewModel) }
            LoginScreen(
                ui = ui,
                microphoneGranted = grantedSnapshot,
                modifier = contentModifier,
                onConnectionModeChange = onConnectionModeChangeFn1,
                onSelectDiscovered = onSelectDiscoveredFn2,
                onStartDiscovery = onStartDiscoveryFn3,
                onStopDiscovery = onStopDiscoveryFn4,
                onRetryDiscovery = onRetryDiscoveryFn5,
                onHostChange = onHostChangeFn6,
                onPortChange = onPortChangeFn7,
                onInternetModeChange = onInternetModeChangeFn8,
                onOrganizationCodeChange = onOrganizationCodeChangeFn9,
                onUseOrganizationCode = onUseOrganizationCodeFn10,
                onSecondaryHostChange = onSecondaryHostChangeFn11,
                onSecondaryPortChange = onSecondaryPortChangeFn12,
                onUsernameChange = onUsernameChangeFn13,
                onPasswordChange = onPasswordChangeFn14,
                onRequestPermissions = onRequestPermissionsFn,
                onLogin = onLoginFn15,
                onAccessLink = onAccessLinkFn16,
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
