/*
 * Holds a user id, a name and a set of channel ids, built by presenceMixerUsers.
 */
package pl.meldador.intercom.ui

data class PresenceMixerUser(
    val userId: String,
    val username: String,
    val channelIds: Set<String>,
)
