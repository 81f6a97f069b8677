/*
 * Runs a native media callback body so that no exception escapes it; a failure is logged as a
 * warning, and a failing log call is ignored.
 */
@file:JvmName("SynchronousMediaCallbacksKt")

package pl.meldador.intercom.rtc

import pl.meldador.intercom.core.AjaLog

internal inline fun nativeMediaNotification(action: () -> Unit) {
    runCatching(action).onFailure { error ->
        runCatching { AjaLog.w("JNI CALLBACK", "media notification failed", error) }
    }
}
