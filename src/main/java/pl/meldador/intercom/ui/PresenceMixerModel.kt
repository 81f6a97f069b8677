/*
 * Derives presence lists and labels from an AppState for display, only reading it.
 * presenceMixerUsers merges presence from listened channels, plus the admin online list for
 * admins, into one entry per trimmed user id sorted by name. activeSpeakerNames reuses
 * channelPresenceUsers to turn a channel's active audio ids into names.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.PresenceUser
import pl.meldador.intercom.model.isIntercomAdmin

fun presenceMixerUsers(state: AppState): List<PresenceMixerUser> {
    val users = linkedMapOf<String, PresenceMixerUser>()
    // Walking channels in sorted order fixes the order of each user's channel set; a blank
    // username keeps the earlier name or falls back to the id, so " u1 " with no name shows as
    // "u1".
    state.listeningChannels.sorted().forEach { channelId ->
        state.presenceByChannel[channelId].orEmpty().forEach { presence ->
            val userId = presence.userId.trim()
            if (userId.isEmpty()) return@forEach
            val name = presence.username.ifBlank { users[userId]?.username ?: userId }
            val channels = users[userId]?.channelIds.orEmpty() + channelId
            users[userId] = PresenceMixerUser(userId, name, channels)
        }
    }

    if (state.isIntercomAdmin) {
        state.adminOnlineUsers.forEach { presence ->
            val userId = presence.userId.trim()
            if (userId.isEmpty()) return@forEach
            val name = presence.username.ifBlank { users[userId]?.username ?: userId }
            users[userId] = PresenceMixerUser(
                userId = userId,
                username = name,
                channelIds = users[userId]?.channelIds.orEmpty(),
            )
        }
    }

    // The sort ignores case and is stable, so equal names keep their insertion order.
    return users.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.username })
}

/**
 * Keeps one entry per untrimmed id, the last one seen, and drops blank ids.
 */
fun channelPresenceUsers(state: AppState, channelId: String): List<PresenceUser> =
    state.presenceByChannel[channelId].orEmpty()
        .filter { it.userId.isNotBlank() }
        .associateBy { it.userId }
        .values
        .toList()

fun presenceChannelName(state: AppState, channelId: String): String =
    state.channelNames[channelId].orEmpty().ifBlank { "CH $channelId" }

fun activeSpeakerNames(state: AppState, channelId: String): List<String> {
    val activeIds = state.audioActiveByChannel[channelId].orEmpty()
    if (activeIds.isEmpty()) return emptyList()
    val byId = mutableMapOf<String, String>()
    channelPresenceUsers(state, channelId).forEach { byId[it.userId] = it.username }
    // Names from channel presence win over the admin list; active ids with no known name are
    // dropped.
    state.adminOnlineUsers.forEach { u -> byId.putIfAbsent(u.userId, u.username) }
    return activeIds.mapNotNull { byId[it] }
}

/**
 * True while the user holds push-to-talk in any channel presence or in the admin online list.
 */
fun adminTargetPttActive(state: AppState, userId: String): Boolean =
    (state.presenceByChannel.values.flatten() + state.adminOnlineUsers)
        .any { it.pttActive && it.userId.trim() == userId }
