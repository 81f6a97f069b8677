/*
 * Shows the system bars again when the Compose effect is disposed; with a null controller,
 * disposal does nothing.
 */
package pl.meldador.intercom.ui

import androidx.core.view.WindowInsetsCompat

internal class AutoVideoFullscreenDisposable(
    private val controller: androidx.core.view.WindowInsetsControllerCompat?
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
