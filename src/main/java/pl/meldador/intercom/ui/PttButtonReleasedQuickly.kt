package pl.meldador.intercom.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// True when the pointer went up, false when the gesture was cancelled.
private suspend fun AwaitPointerEventScope.pttButtonReleasedQuickly(): Boolean =
    waitForUpOrCancellation() != null
