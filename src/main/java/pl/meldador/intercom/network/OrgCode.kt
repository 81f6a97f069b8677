/*
 * Trims and lowercases a raw code, and returns it only if it passes every check below, otherwise
 * null.
 */
package pl.meldador.intercom.network

import java.util.Locale

/** Parses an organization code. The canonical code is always lowercase. */
object OrgCode {
    /**
     * Matches 3 to 32 characters, with a letter or digit at both ends and hyphens allowed only
     * inside.
     */
    private val pattern = Regex("""^[a-z0-9](?:[a-z0-9-]{1,30}[a-z0-9])$""")

    fun parseOrNull(raw: String): String? {
        val code = raw.trim().lowercase(Locale.ROOT)
        if (code == "localhost") return null
        if (code.any { it == '.' || it == ':' || it == '/' || it == '[' || it == ']' }) return null
        if (!pattern.matches(code) || "--" in code) return null
        return code
    }
}
