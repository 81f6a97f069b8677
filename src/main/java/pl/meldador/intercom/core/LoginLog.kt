package pl.meldador.intercom.core

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Diagnostics of the login path (tag `AJA_LOGIN`). All fields travel through
 * [LogRedactor] before they reach logcat.
 */
object LoginLog {
    const val TAG = "AJA_LOGIN"

    /** A stage log with an optional detail appended after ` | `. */
    fun stage(stage: String, detail: String = "") {
        Log.d(TAG, LogRedactor.redact(if (detail.isBlank()) stage else "$stage | $detail"))
    }

    /**
     * A stage that FAILED — classifies the exception into a category; TLS categories
     * additionally log a server-identity stage before the error line.
     */
    fun error(stage: String, error: Throwable, extra: String = "") {
        val category = classify(error)
        // A hostname mismatch gets its own stage line. Other TLS_ categories get a generic
        // REJECTED line with the reason, and non-TLS failures get none.
        if (category == "TLS_HOSTNAME_VERIFICATION") {
            stage("TLS_SERVER_IDENTITY_MISMATCH", "połączenie odrzucone przez hostname verification")
        } else if (category.startsWith("TLS_")) {
            stage("TLS_SERVER_IDENTITY_REJECTED", "reason=$category")
        }
        // The chain starts at the cause so the top error is not listed twice, and it holds at most
        // 6 entries.
        val causeChain = generateSequence(error.cause) { it.cause }
            .take(6)
            .joinToString(" <- ") { "${it::class.java.simpleName}: ${it.message}" }
        val line = buildString {
            append("$stage FAILED [").append(category).append(']')
            if (extra.isNotBlank()) append(" | ").append(extra)
            append(" | ").append(error::class.java.name).append(": ").append(error.message)
            if (causeChain.isNotBlank()) append(" | cause: ").append(causeChain)
        }
        // The summary line is redacted as a whole, then the redacted exception with stack frames
        // is appended. The message therefore appears twice.
        Log.e(TAG, LogRedactor.redact(line) + " | " + LogRedactor.exception(error))
    }

    /**
     * Maps the exception type to a category; more specific types are checked first,
     * then the class name is matched for CertPathValidatorException variants.
     */
    fun classify(error: Throwable): String = when (error) {
        is UnknownHostException -> "DNS"
        is SSLPeerUnverifiedException -> "TLS_HOSTNAME_VERIFICATION"
        is SSLHandshakeException -> "TLS_HANDSHAKE"
        is SSLException -> "TLS_OTHER"
        is ConnectException -> "TCP_CONNECT"
        is SocketTimeoutException -> "TIMEOUT"
        is CertPathValidatorException -> "TLS_CERT_PATH"
        else -> when {
            // Only the top throwable is inspected, never its causes. The name match also covers
            // classes outside java.security whose name contains this text.
            error.javaClass.name.contains("CertPathValidatorException") -> "TLS_CERT_PATH"
            error is IOException -> "IO_OTHER"
            else -> "UNKNOWN"
        }
        }
}
