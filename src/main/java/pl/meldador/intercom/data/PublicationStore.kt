/*
 * Stores the user's consent choices in a private SharedPreferences file: remote camera and
 * microphone permission with matching disclosure flags, the accepted terms version, a processing
 * scope for each subject, and whether the app owns the remote latch. Every write uses commit =
 * true, so the value is on disk when the call returns. Allowing remote access also sets the
 * matching disclosure flag. Writing any processing scope marks the legacy consent migration as
 * done, and shouldMigrateLegacyProcessingConsent checks that flag together with termsAccepted.
 */
package pl.meldador.intercom.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import java.security.MessageDigest

private const val PREFS_NAME = "aja_publication_consent"
private const val KEY_REMOTE_MICROPHONE = "remote_microphone"
private const val KEY_REMOTE_CAMERA = "remote_camera"
private const val KEY_MICROPHONE_DISCLOSED = "microphone_disclosed"
private const val KEY_CAMERA_DISCLOSED = "camera_disclosed"
private const val KEY_TERMS_VERSION = "terms_version"
private const val KEY_PROCESSING_SCOPE_MIGRATED = "processing_scope_v1_migration_done"
private const val KEY_PROCESSING_SCOPE_PREFIX = "processing_scope_v1_"
private const val KEY_REMOTE_LATCH_OWNED = "remote_latch_owned"
private const val CURRENT_TERMS_VERSION = 1

class PublicationStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun remoteAllowed(camera: Boolean): Boolean =
        prefs.getBoolean(if (camera) KEY_REMOTE_CAMERA else KEY_REMOTE_MICROPHONE, false)

    fun disclosed(camera: Boolean): Boolean =
        prefs.getBoolean(if (camera) KEY_CAMERA_DISCLOSED else KEY_MICROPHONE_DISCLOSED, false)

    /**
     * Setting allowed to false leaves the disclosure flag set, so disclosed stays true once access
     * has been allowed even one time.
     */
    fun setRemoteAllowed(camera: Boolean, allowed: Boolean) {
        prefs.edit(commit = true) {
            putBoolean(if (camera) KEY_REMOTE_CAMERA else KEY_REMOTE_MICROPHONE, allowed)
            if (allowed) {
                putBoolean(if (camera) KEY_CAMERA_DISCLOSED else KEY_MICROPHONE_DISCLOSED, true)
            }
        }
    }

    /**
     * Stored as a version number. True writes CURRENT_TERMS_VERSION (1) and false writes 0. Only
     * an exact match reads back as true, so raising the constant makes an earlier acceptance read
     * as false.
     */
    var termsAccepted: Boolean
        get() = prefs.getInt(KEY_TERMS_VERSION, 0) == CURRENT_TERMS_VERSION
        set(value) {
            prefs.edit(commit = true) {
                putInt(KEY_TERMS_VERSION, if (value) CURRENT_TERMS_VERSION else 0)
            }
        }

    /**
     * Returns null when nothing was stored for the subject, so a stored scope of 0 can be told
     * apart from no choice at all.
     */
    fun processingScope(subject: String): Int? {
        val key = processingScopeKey(subject)
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }

    fun setProcessingScope(subject: String, scope: Int) {
        prefs.edit(commit = true) {
            putInt(processingScopeKey(subject), scope)
            putBoolean(KEY_PROCESSING_SCOPE_MIGRATED, true)
        }
    }

    fun shouldMigrateLegacyProcessingConsent(): Boolean =
        termsAccepted && !prefs.getBoolean(KEY_PROCESSING_SCOPE_MIGRATED, false)

    /**
     * The key is the prefix plus the first 16 bytes of the SHA-256 of the UTF-8 subject, written
     * as 32 lowercase hex characters, so the raw subject never appears in the key.
     */
    private fun processingScopeKey(subject: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(subject.toByteArray(Charsets.UTF_8))
        val suffix = digest.take(16).joinToString("") { "%02x".format(it) }
        return "$KEY_PROCESSING_SCOPE_PREFIX$suffix"
    }

    // Czy aplikacja jest wlascicielem zdalnego latcha.
    var remoteLatchOwned: Boolean
        get() = prefs.getBoolean(KEY_REMOTE_LATCH_OWNED, false)
        set(value) = prefs.edit(commit = true) { putBoolean(KEY_REMOTE_LATCH_OWNED, value) }
}
