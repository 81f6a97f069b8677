/*
 * Masks secrets in log text with four regex replacements and turns an exception and its causes
 * into one redacted string.
 */
package pl.meldador.intercom.core

object LogRedactor {
    private val keyedSecret = Regex(
        """(?i)(["']?(?:token|jwt|password|passwd|authorization|serviceCredential|serviceToken|credential|pairingProof|pairingToken|proof|accessToken|refreshToken|accessKey|key|secret)["']?\s*[:=]\s*)(?:"[^"\r\n]*"|'[^'\r\n]*'|[^\s&,;"'}]+)"""
    )
    private val bearer = Regex("""(?i)Bearer\s+[^\s"',;]+""")
    private val jwt = Regex("""eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""")
    private val accessPath = Regex("""(?i)(/(?:access|join|pair|pairing|captions/output|video/output)/)[^/?#\s]+""")

    /**
     * Order matters: Bearer values are masked first, and keyed values keep their key and
     * separator, so "password=abc" becomes "password=[REDACTED]".
     */
    fun redact(value: String): String = value
        .replace(bearer, "Bearer [REDACTED]")
        .replace(keyedSecret) { "${it.groupValues[1]}[REDACTED]" }
        .replace(jwt, "[REDACTED]")
        .replace(accessPath) { "${it.groupValues[1]}[REDACTED]" }

    /**
     * Takes at most six throwables from the cause chain, each with up to five stack frames, joined
     * by " <- ".
     */
    fun exception(error: Throwable): String = generateSequence(error) { it.cause }
        .take(6)
        .joinToString(" <- ") { item ->
            redact("${item.javaClass.simpleName}: ${item.message.orEmpty()}") +
                item.stackTrace.take(5).joinToString("") { "\n at $it" }
        }
}
