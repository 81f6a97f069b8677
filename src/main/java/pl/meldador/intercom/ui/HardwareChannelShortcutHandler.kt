/*
 * Turns hardware key events into intercom actions: a digit key toggles talk on a short tap and
 * starts a solo while held, Shift plus a digit toggles listening, and the global push-to-talk key
 * toggles on a tap and acts momentarily while held. handle routes each event. A key-down records a
 * press and posts a delayed runnable, and the matching key-up removes it and chooses between tap
 * and hold. activeMomentaryKeyCode is shared by solo and global holds, so only one hold action
 * runs at a time. cancel drops all pending presses and stops any running hold.
 */
package pl.meldador.intercom.ui

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

internal class HardwareChannelShortcutHandler(
    private val onToggleTalk: (String) -> Unit,
    private val onToggleListen: (String) -> Unit,
    private val onSoloStart: (String) -> Unit,
    private val onSoloStop: () -> Unit,
    private val onToggleGlobalPtt: () -> Unit,
    private val onGlobalMomentaryStart: () -> Unit,
    private val onGlobalMomentaryStop: () -> Unit,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    /**
     * Pending digit presses keyed by key code, each living from key-down until its key-up or
     * cancel.
     */
    private val talkPresses = mutableMapOf<Int, TalkPress>()
    private val listenPresses = mutableSetOf<Int>()
    private var globalPttPress: GlobalPttPress? = null
    /**
     * Key code of the press whose hold action is running, or null when none is running.
     */
    private var activeMomentaryKeyCode: Int? = null

    /**
     * Returns true when the event is consumed and false to let it pass on.
     */
    fun handle(event: KeyEvent, availableChannels: Set<String>, globalPttEnabled: Boolean): Boolean {
        if (HardwareShortcutKeyMap.isGlobalPtt(event.keyCode)) return handleGlobalPtt(event, globalPttEnabled)
        val channel = HardwareChannelKeyMap.channelFor(event.keyCode) ?: return false
        // Alt, Ctrl and Meta combinations are not consumed, so they fall through to other
        // handlers. A release always ends its press, whatever the modifiers or channels are then.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (channel !in availableChannels || event.isAltPressed || event.isCtrlPressed || event.isMetaPressed)) return false
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.isShiftPressed) handleListenDown(event, channel) else handleTalkDown(event, channel)
                true
            }
            KeyEvent.ACTION_UP -> when {
                // remove is true only for a key that went down with Shift, so the release is
                // consumed whether or not Shift is still held.
                listenPresses.remove(event.keyCode) -> true
                talkPresses.containsKey(event.keyCode) -> {
                    finishTalk(event.keyCode)
                    true
                }
                else -> false
            }
            else -> false
        }
    }

    private fun handleListenDown(event: KeyEvent, channel: String) {
        if (event.repeatCount > 0 || !listenPresses.add(event.keyCode)) return
        onToggleListen(channel)
    }

    private fun handleTalkDown(event: KeyEvent, channel: String) {
        // Auto-repeats and keys already pending are ignored, so holding a key never restarts its
        // timer.
        if (event.repeatCount > 0 || event.keyCode in talkPresses) return
        // The runnable checks identity against its own press, so a stale callback from an earlier
        // press of the same key does nothing.
        lateinit var press: TalkPress
        val longPress = Runnable {
            if (talkPresses[event.keyCode] !== press || activeMomentaryKeyCode != null) return@Runnable
            activeMomentaryKeyCode = event.keyCode
            press.soloStarted = true
            onSoloStart(channel)
        }
        press = TalkPress(channel, longPress)
        talkPresses[event.keyCode] = press
        // Releasing within 280 ms removes this callback and toggles talk; otherwise the runnable
        // starts a solo, unless another hold is already active.
        handler.postDelayed(longPress, LONG_PRESS_MS)
    }

    private fun finishTalk(keyCode: Int) {
        val press = talkPresses.remove(keyCode) ?: return
        handler.removeCallbacks(press.longPress)
        // A press whose solo never started toggles talk on release, whatever its length.
        if (!press.soloStarted) {
            onToggleTalk(press.channel)
        } else if (activeMomentaryKeyCode == keyCode) {
            activeMomentaryKeyCode = null
            onSoloStop()
        }
    }

    private fun handleGlobalPtt(event: KeyEvent, globalPttEnabled: Boolean): Boolean {
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (!globalPttEnabled || event.isShiftPressed || event.isAltPressed || event.isCtrlPressed || event.isMetaPressed) return false
                // Repeats and a second key-down while one is pending are consumed without effect.
                if (event.repeatCount > 0 || globalPttPress != null) return true
                lateinit var press: GlobalPttPress
                val longPress = Runnable {
                    if (globalPttPress !== press) return@Runnable
                    // Set even when another hold blocks the momentary start, so a release after
                    // 280 ms does not toggle.
                    press.holdElapsed = true
                    if (activeMomentaryKeyCode != null) return@Runnable
                    activeMomentaryKeyCode = event.keyCode
                    press.momentaryStarted = true
                    onGlobalMomentaryStart()
                }
                press = GlobalPttPress(longPress)
                globalPttPress = press
                handler.postDelayed(longPress, LONG_PRESS_MS)
                true
            }
            KeyEvent.ACTION_UP -> {
                // A key-up with no recorded press is not consumed.
                val press = globalPttPress ?: return false
                globalPttPress = null
                handler.removeCallbacks(press.longPress)
                if (press.momentaryStarted) {
                    if (activeMomentaryKeyCode == event.keyCode) {
                        activeMomentaryKeyCode = null
                        onGlobalMomentaryStop()
                    }
                } else if (!press.holdElapsed && globalPttEnabled) {
                    onToggleGlobalPtt()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Clears every field before calling back, so the callback sees an idle handler; a running hold
     * on the space key stops global momentary talk, and any other key stops a solo.
     */
    fun cancel() {
        val momentaryKeyCode = activeMomentaryKeyCode
        talkPresses.values.forEach { handler.removeCallbacks(it.longPress) }
        globalPttPress?.let { handler.removeCallbacks(it.longPress) }
        talkPresses.clear()
        listenPresses.clear()
        globalPttPress = null
        activeMomentaryKeyCode = null
        when (momentaryKeyCode) {
            null -> Unit
            KeyEvent.KEYCODE_SPACE -> onGlobalMomentaryStop()
            else -> onSoloStop()
        }
    }

    private data class TalkPress(
        val channel: String,
        val longPress: Runnable,
        var soloStarted: Boolean = false,
    )

    private data class GlobalPttPress(
        val longPress: Runnable,
        var holdElapsed: Boolean = false,
        var momentaryStarted: Boolean = false,
    )

    private companion object {
        /**
         * Hold time that separates a tap from a hold.
         */
        const val LONG_PRESS_MS = 280L
    }
}
