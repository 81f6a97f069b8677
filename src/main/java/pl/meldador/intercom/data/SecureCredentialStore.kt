/*
 * Keeps a single session token encrypted with AES-256-GCM under an Android Keystore key, and
 * stores the Base64 ciphertext and IV in a private SharedPreferences file. save encrypts with a
 * new cipher and commits both values together. load decrypts them with the same key alias and
 * erases both when decryption throws. clear removes them. getOrCreateKey creates the key on first
 * use and reads it back from the keystore after that.
 */
package pl.meldador.intercom.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

private const val PREFS_NAME = "aja_intercom_native_credentials"
private const val KEY_ALIAS = "aja_intercom_session_token_v1"
private const val KEYSTORE_PROVIDER = "AndroidKeyStore"

class SecureCredentialStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Throws IllegalArgumentException for a blank token, and IllegalStateException with the
     * err_credential_save text if the commit fails.
     */
    fun save(token: String) {
        require(token.isNotBlank()) { "Pusty credential" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed in. The key requires randomized encryption, so the cipher generates its
        // own IV, which is read back from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val committed = prefs.edit()
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
        if (!committed) {
            error(UiText.get(R.string.err_credential_save))
        }
    }

    fun load(): String? {
        val ciphertext = prefs.getString(KEY_CIPHERTEXT, null)
        val iv = prefs.getString(KEY_IV, null)
        // Both values must be present. If either is missing the result is null and storage is left
        // untouched.
        return if (ciphertext == null || iv == null) null else
            runCatching {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
                )
                // A token that decrypts to blank text gives null but, unlike a decryption failure,
                // is not erased.
                String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8)
                    .takeIf { it.isNotBlank() }
            }.getOrElse {
                // Blad odszyfrowania czysci zapisany credential.
                clear()
                null
            }
    }

    fun clear() {
        // Removes the ciphertext and the IV in one synchronous commit; the commit result is not
        // checked.
        prefs.edit().remove(KEY_CIPHERTEXT).remove(KEY_IV).commit()
    }

    /**
     * If the alias is missing, a new key is generated. Ciphertext made under the previous key then
     * fails to decrypt, and load erases it.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setKeySize(256)
                        .build(),
                )
            }.generateKey()
    }

    private companion object {
        const val KEY_CIPHERTEXT = "token_ciphertext"
        const val KEY_IV = "token_iv"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
