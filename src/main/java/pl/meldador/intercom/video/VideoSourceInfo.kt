/*
 * Parses announced video sources from JSON into immutable records. Records with a kind other than
 * video, or without a producer, a user or an accepted channel, are rejected.
 */
package pl.meldador.intercom.video

import org.json.JSONObject
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

data class VideoSourceInfo(
    val producerId: String,
    val userId: String,
    val channelId: String,
    val displayName: String,
    val sourceType: String,
    val username: String = "",
    val kind: String = "video",
    val paused: Boolean = false,
    val channelIds: List<String> = listOf(channelId),
) {
    /**
     * Keyed by user, so several producers from one user share a key.
     */
    val key get() = userId
    val live get() = !paused

    companion object {
        private val CHANNELS = listOf("1", "2", "3", "4", "5", "6")

        /**
         * Returns null rather than throwing on unusable input.
         */
        fun fromJson(json: JSONObject): VideoSourceInfo? {
            val kind = json.optString("kind")
            if (kind != "video") return null

            val producerId = json.optString("producerId")
            val userId = json.optString("userId")
            // Accepted ids come from the channelIds array. Only when none of them are accepted
            // does the single channelId field serve as a fallback. For example, ["2","9"] gives
            // ["2"], and [] with channelId "3" gives ["3"].
            val channelIds =
                (0 until (json.optJSONArray("channelIds")?.length() ?: 0))
                    .mapNotNull { json.optJSONArray("channelIds")?.optString(it) }
                    .filter { it in CHANNELS }
                    .ifEmpty { listOf(json.optString("channelId")).filter { it in CHANNELS } }
            if (producerId.isBlank() || userId.isBlank() || channelIds.isEmpty()) return null

            // A few fixed incoming names are replaced by the localized default stream name, and
            // any other name is kept as sent.
            val displayName =
                when (val n = json.optString("displayName")) {
                    "View", "Widok", "Podgl?d", "Podgl\u0105d" -> UiText.get(R.string.vc_default_stream_name)
                    else -> n
                }
            // The first accepted channel becomes channelId.
            return VideoSourceInfo(
                producerId = producerId,
                userId = userId,
                channelId = channelIds.first(),
                channelIds = channelIds,
                displayName = displayName,
                sourceType = json.optString("sourceType"),
                username = json.optString("username"),
                paused = json.optBoolean("paused"),
            )
        }
    }
}
