/*
 * Picks the scaffold body from the loggedIn flag in the app state, and passes the scaffold padding
 * through as a modifier to whichever screen it shows. While signed out, it builds one handler
 * object per login-form event, each wrapping the view model, and gives them to LoginScreen with
 * the current login UI state. The microphone flag and the permission-request callback go to
 * LoginScreen unchanged from the constructor. Once signed in, the state snapshot, view model and
 * snackbar host go to IntercomScreen instead.
 */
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
    private val state: State<AppState>,
    private val login: State<LoginUiState>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading state.value inside this composable subscribes it to the State, so when loggedIn
        // flips, recomposition swaps one branch for the other.
        if (!state.value.loggedIn) {
            // Reading login.value here ties recomposition of the login branch to login UI changes,
            // and LoginScreen receives that snapshot.
            val ui = login.value
            val contentModifier = Modifier.padding(padding)
            // Each remember is keyed on viewModel, so the same handler instances survive
            // recomposition and LoginScreen sees stable arguments. Only a different view model
            // instance makes new handlers.
            val onConnectionModeChange = remember(viewModel) { ConnectionModeSetter(viewModel) }
            val onSelectDiscovered = remember(viewModel) { DiscoveredServerSelector(viewModel) }
            val onStartDiscovery = remember(viewModel) { StartDiscoveryAction(viewModel) }
            val onStopDiscovery = remember(viewModel) { StopDiscoveryAction(viewModel) }
            val onRetryDiscovery = remember(viewModel) { RetryDiscoveryAction(viewModel) }
            val onHostChange = remember(viewModel) { HostUpdater(viewModel) }
            val onPortChange = remember(viewModel) { PortUpdater(viewModel) }
            val onInternetModeChange = remember(viewModel) { InternetModeSetter(viewModel) }
            val onOrganizationCodeChange = remember(viewModel) { OrganizationCodeUpdater(viewModel) }
            val onUseOrganizationCode = remember(viewModel) { UseOrganizationCodeAction(viewModel) }
            val onSecondaryHostChange = remember(viewModel) { SecondaryHostUpdater(viewModel) }
            val onSecondaryPortChange = remember(viewModel) { SecondaryPortUpdater(viewModel) }
            val onUsernameChange = remember(viewModel) { UsernameUpdater(viewModel) }
            val onPasswordChange = remember(viewModel) { PasswordUpdater(viewModel) }
            val onLogin = remember(viewModel) { LoginAction(viewModel) }
            val onAccessLink = remember(viewModel) { AccessLinkLogin(viewModel) }
            LoginScreen(
                ui = ui,
                microphoneGranted = microphoneGranted,
                modifier = contentModifier,
                onConnectionModeChange = onConnectionModeChange,
                onSelectDiscovered = onSelectDiscovered,
                onStartDiscovery = onStartDiscovery,
                onStopDiscovery = onStopDiscovery,
                onRetryDiscovery = onRetryDiscovery,
                onHostChange = onHostChange,
                onPortChange = onPortChange,
                onInternetModeChange = onInternetModeChange,
                onOrganizationCodeChange = onOrganizationCodeChange,
                onUseOrganizationCode = onUseOrganizationCode,
                onSecondaryHostChange = onSecondaryHostChange,
                onSecondaryPortChange = onSecondaryPortChange,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onRequestPermissions = requestPermissions,
                onLogin = onLogin,
                onAccessLink = onAccessLink,
            )
        } else {
            // The same padding modifier is applied here, so both screens get the same inset from
            // the scaffold.
            IntercomScreen(
                state = state.value,
                modifier = Modifier.padding(padding),
                viewModel = viewModel,
                snackbar = snackbar,
            )
        }
    }
}
