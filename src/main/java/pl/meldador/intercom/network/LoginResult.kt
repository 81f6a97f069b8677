/*
 * Pairs an authentication token with its username.
 */
package pl.meldador.intercom.network

data class LoginResult(
    val token: String,
    val username: String,
)
