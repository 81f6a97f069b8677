package pl.meldador.intercom.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Being a () -> Unit, this can be passed as a no-argument callback.
 */
private class MarkPromptedAction(
    private val history: SharedPreferences,
    private val prompted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = markPrompted(history, prompted)
}

/**
 * Records in the permission history that the notification prompt was shown, so it is not
 * shown again.
 */
internal fun markPrompted(history: SharedPreferences, prompted: MutableState<Boolean>) {
    history.edit().putBoolean("notifications_prompted", true).apply()
    prompted.value = true
}
