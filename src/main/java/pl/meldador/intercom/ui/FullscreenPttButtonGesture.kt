/*
 * Tells a tap from a hold on the fullscreen push-to-talk button. A release within 280 ms fires the
 * short-press action, and a longer hold runs momentary talk until release. Callbacks are read
 * through State at the moment they fire.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Short press vs hold. */
internal suspend fun AwaitPointerEventScope.handleFullscreenPttButtonGesture(
    haptics: HapticFeedback,
    currentShortPress: State<() -> Unit>,
    currentMomentaryStart: State<() -> Unit>,
    currentMomentaryStop: State<() -> Unit>,
) {
    awaitFirstDown(requireUnconsumed = false).consume()
    // The result is true on release, false on cancellation, and null if the pointer is still down
    // at the timeout.
    val releasedQuickly = withTimeoutOrNull(280L) {
        waitForUpOrCancellation() != null
    }
    if (releasedQuickly == true) {
        currentShortPress.value()
        return
    }
    // Gesture was cancelled before the timeout.
    if (releasedQuickly == false) return
    // Still down after ~280ms: treat as hold-to-talk.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    currentMomentaryStart.value()
    try {
        waitForUpOrCancellation()
    } finally {
        currentMomentaryStop.value()
    }
}
