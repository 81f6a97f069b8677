/*
 * Shows a snackbar that stays longer when its text holds a fixed marker, then frees the shared
 * priority slot.
 */
package pl.meldador.intercom.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import java.util.Locale

internal suspend fun showSnackbarMessage(
    snackbar: SnackbarHostState,
    message: String,
    priority: Int,
    snackbarPriority: MutableIntState
) {
    // Uppercasing with Locale.ROOT makes the marker check ignore case the same way on any device
    // language.
    val upperMessage = message.uppercase(Locale.ROOT)
    val isPersistentSecurityWarning =
        upperMessage.contains("AJA CLOUD")
    snackbar.showSnackbar(
        message = message,
        duration = if (isPersistentSecurityWarning) {
            SnackbarDuration.Long
        } else {
            SnackbarDuration.Short
        }
    )
    // This runs only after showSnackbar returns; the slot goes back to -1 only if no other caller
    // has replaced this priority meanwhile.
    if (snackbarPriority.intValue == priority) {
        snackbarPriority.intValue = -1
    }
}
