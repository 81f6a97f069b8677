/*
 * Holds one user's presence entry; pttActive is false unless given.
 */
package pl.meldador.intercom.model

data class PresenceUser(val userId: String, val username: String, val pttActive: Boolean = false)
