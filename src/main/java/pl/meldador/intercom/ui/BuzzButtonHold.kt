/*
 * Tracks one press on the buzz button: it stores the start time in the shared holdStartedAt state,
 * and on release passes BuzzerGesture.levelForHold of the held time to onFire.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.meldador.intercom.model.BuzzerGesture

internal suspend fun AwaitPointerEventScope.buzzHold(
    onFire: (String) -> Unit,
    holdStartedAt: MutableLongState
) {
    awaitFirstDown(requireUnconsumed = false).consume()
    holdStartedAt.longValue = System.currentTimeMillis()
    val change = waitForUpOrCancellation()
    // For example, a press at 1000 ms released at 1750 ms gives heldMs 750.
    val heldMs = System.currentTimeMillis() - holdStartedAt.longValue
    holdStartedAt.longValue = 0L
    // A cancelled gesture does not fire
    if (change != null) {
        onFire(BuzzerGesture.levelForHold(heldMs))
    }
}
