package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Root of the UI: the login form or the intercom screen in a Scaffold, with the tally border over
 * the whole window.
 */
@Composable
fun AjaIntercomApp(
    viewModel: IntercomViewModel,
    permissionGranted: Boolean,
    onRequestPermission: () -> Unit,
) {
    val state = viewModel.appState.collectAsState()
    val login = viewModel.loginState.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Each logout refreshes the remembered credential shown by the login form.
    LaunchedEffect(viewModel) {
        LoggedInFlow(viewModel.appState).collect(RememberedCredentialCollector(viewModel))
    }
    // Messages left for the login side (e.g. an expired session) show here; the signed-in
    // screen shows its own.
    val message = state.value.transientMessage
    val loggedIn = state.value.loggedIn
    LaunchedEffect(message, loggedIn) {
        if (message != null && !loggedIn) {
            snackbar.showSnackbar(message)
            viewModel.consumeMessage(message)
        }
    }
    // Rebuilt when the grant changes, because the content holds it as a plain Boolean.
    val content = remember(permissionGranted, viewModel, onRequestPermission) {
        AjaIntercomAppContent(permissionGranted, viewModel, onRequestPermission, snackbar, state, login)
    }
    Box(Modifier.fillMaxSize()) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding -> content(padding) }
        TallyOverlay(state.value.tallyState)
    }
}
