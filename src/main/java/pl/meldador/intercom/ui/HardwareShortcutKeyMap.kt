package pl.meldador.intercom.ui

import android.view.KeyEvent

internal object HardwareShortcutKeyMap {
    /**
     * Space is the only global key, and cancel() relies on this.
     */
    fun isGlobalPtt(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_SPACE
}

internal object HardwareChannelKeyMap {
    /**
     * Digit keys 1 to 6, on the top row or the numpad, map to channels "1" to "6".
     */
    fun channelFor(keyCode: Int): String? = when (keyCode) {
        in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_6 -> (keyCode - KeyEvent.KEYCODE_0).toString()
        in KeyEvent.KEYCODE_NUMPAD_1..KeyEvent.KEYCODE_NUMPAD_6 -> (keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString()
        else -> null
    }
}
