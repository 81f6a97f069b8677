/*
 * An IOException whose message is the server's error text, carrying the HTTP status and an
 * optional server code that the boolean properties match against fixed strings.
 */
package pl.meldador.intercom.network

import java.io.IOException

class AuthHttpException(
    val statusCode: Int,
    serverError: String,
    serverCode: String? = null,
) : IOException(serverError) {
    val code: String? = serverCode

    val isCloudAccessDisabled: Boolean get() = code == "CLOUD_ACCESS_DISABLED"
    val isCloudPasswordTooWeak: Boolean get() = code == CLOUD_PASSWORD_TOO_WEAK
    val isLoginTemporarilyLocked: Boolean get() = code == LOGIN_TEMPORARILY_LOCKED

    companion object {
        const val CLOUD_PASSWORD_TOO_WEAK = "CLOUD_PASSWORD_TOO_WEAK"
        const val LOGIN_TEMPORARILY_LOCKED = "LOGIN_TEMPORARILY_LOCKED"
    }
}
