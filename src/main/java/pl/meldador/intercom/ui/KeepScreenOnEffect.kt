/*
 * Clears the view's keep-screen-on flag when its Compose disposable effect ends.
 */
package pl.meldador.intercom.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(
    private val rootView: View,
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = false
    }
}
