package pl.meldador.intercom.ui

import android.view.KeyEvent

internal object HardwareShortcutKeyMap {
    /**
     * Space is the only global key, and cancel() relies on this.
     */
    fun isGlobalPtt(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_SPACE
}
