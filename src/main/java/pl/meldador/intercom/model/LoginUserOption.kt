/*
 * Pairs an id with a username; as a data class, equality compares both fields.
 */
package pl.meldador.intercom.model

data class LoginUserOption(
    val id: String,
    val username: String
)
