package pl.meldador.intercom.core

import android.util.Log
import java.util.Locale

/**
 * Lekkie, wysokopoziomowe zdarzenia do `logcat` (tag `AJA_INTERCOM`) dla całej aplikacji.
 *
 * Wszystkie treści przechodzą przez [LogRedactor] przed zapisem; przekazywany `error`
 * jest także redagowany ([LogRedactor.exception]), tak by sekrety z komunikatów
 * wyjątków nie trafiały do logu.
 */
object AjaLog {
    const val TAG = "AJA_INTERCOM"

    /**
     * Lekkie zdarzenie wysokiego poziomu; [category] i [state] są zapisywane wielkimi
     * literami, niepusty [detail] jest dołączany po ` | `.
     */
    fun event(category: String, state: String, detail: String = "") {
        // Category and state are upper-cased with Locale.ROOT so the result does not depend on the
        // device language. The detail is kept as written.
        d(category.uppercase(Locale.ROOT), if (detail.isBlank()) state.uppercase(Locale.ROOT) else "${state.uppercase(Locale.ROOT)} | $detail")
    }

    /** d ([LogRedactor]-redagowane). */
    fun d(event: String, detail: String = "") {
        // A blank or whitespace-only detail drops the " | " separator and logs the event alone.
        Log.d(TAG, LogRedactor.redact(if (detail.isBlank()) event else "$event | $detail"))
    }

    /** w ([LogRedactor]-redagowane; `error` jest zawsze redagowany). */
    fun w(event: String, detail: String = "", error: Throwable? = null) {
        val payload = LogRedactor.redact(if (detail.isBlank()) event else "$event | $detail")
        // The payload is redacted before the error text is appended. The error text is redacted
        // separately by LogRedactor.exception.
        val message = if (error == null) payload else "$payload | ${LogRedactor.exception(error)}"
        Log.w(TAG, message)
    }

    /** e ([LogRedactor]-redagowane; `error` jest zawsze redagowany). */
    fun e(event: String, error: Throwable, detail: String = "") {
        val payload = LogRedactor.redact(if (detail.isBlank()) event else "$event | $detail")
        Log.e(TAG, "$payload | ${LogRedactor.exception(error)}")
    }
}
