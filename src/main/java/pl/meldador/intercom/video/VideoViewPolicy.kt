/*
 * Decides which video source to show, in priority order: an unsuppressed main producer, then a
 * pinned source, then a manually selected one, then an automatic talker from sources in auto
 * channels. Callers report voice activity per user and channel through activity or
 * replaceActivity, and choose is then called with the current sources and time. close steps down
 * one level of that priority. Automatic selection keeps state across calls: the last auto
 * producer, when it was switched to, and when its talker started, so every now value should come
 * from one clock.
 */
package pl.meldador.intercom.video

class VideoViewPolicy {
    var lastManualKey: String? = null
    var pinnedKey: String? = null
    var mainProducerId: String? = null
        private set
    var suppressedMainProducerId: String? = null
        private set
    var suppressedAutoKey: String? = null
        private set
    var lastAutoVideoProducerId: String? = null
        private set
    /**
     * A pin outranks a manual selection, so pinning alone gives PINNED even if lastManualKey is
     * still set.
     */
    val mode: VideoViewMode get() = when {
        pinnedKey != null -> VideoViewMode.PINNED
        lastManualKey != null -> VideoViewMode.MANUAL
        else -> VideoViewMode.AUTO
    }
    private var autoChannels = emptySet<String>()
    // Long.MIN_VALUE / 2 marks "never"; halved so that `now - value` cannot overflow
    private var lastAutoTalkerSince = Long.MIN_VALUE / 2
    private var switchedAt = Long.MIN_VALUE / 2
    /**
     * Keyed by "uid:ch" and holding the time activity began; putIfAbsent keeps the first start
     * while the user stays active.
     */
    private val activeSince = mutableMapOf<String, Long>()

    fun setAutoVideoChannels(channelIds: Set<String>) {
        autoChannels = channelIds.toSet()
    }

    fun select(source: VideoSourceInfo) {
        lastManualKey = source.key
        pinnedKey = null
        suppressedAutoKey = null
    }

    fun clearManual() {
        lastManualKey = null
        pinnedKey = null
        suppressedAutoKey = null
    }

    fun setMain(producerId: String?) {
        // Blank ids count as no main, and any earlier suppression is lifted for the new main.
        mainProducerId = producerId?.takeIf { it.isNotBlank() }
        suppressMain(null)
    }

    fun suppressMain(producerId: String? = mainProducerId) {
        suppressedMainProducerId = producerId?.takeIf { it.isNotBlank() }
    }

    fun mainSource(sources: List<VideoSourceInfo>): VideoSourceInfo? =
        mainProducerId?.takeIf { it != suppressedMainProducerId }?.let { id -> sources.find { it.producerId == id } }

    fun pin(source: VideoSourceInfo?) {
        pinnedKey = source?.key
        if (pinnedKey != null) suppressedAutoKey = null
    }

    /**
     * Each call removes only the highest-priority view currently shown: closing a visible main
     * suppresses it, so a pinned source shows next; for an automatic talker, its key is suppressed
     * and its stickiness dropped.
     */
    fun close(sources: List<VideoSourceInfo>, now: Long) {
        when {
            mainSource(sources) != null -> suppressMain()
            sources.find(pinnedKey) != null -> pinnedKey = null
            sources.find(lastManualKey) != null -> lastManualKey = null
            else -> autoTalker(sources, now)?.let {
                suppressedAutoKey = it.key
                lastAutoVideoProducerId = null
            }
        }
    }

    fun activity(ch: String, uid: String, active: Boolean, now: Long) {
        val k = key(uid, ch)
        if (!active) activeSince.remove(k) else activeSince.putIfAbsent(k, now)
    }

    fun replaceActivity(channels: Map<String, List<String>>, now: Long) {
        // Users no longer reported are dropped first; putIfAbsent then keeps existing start times,
        // so only newly active users get now.
        activeSince.keys.retainAll(channels.flatMap { (ch, users) -> users.map { key(it, ch) } }.toSet())
        channels.forEach { (ch, users) -> users.forEach { activeSince.putIfAbsent(key(it, ch), now) } }
    }

    fun resetActivity(resetSelection: Boolean = false) {
        activeSince.clear()
        if (resetSelection) {
            lastAutoVideoProducerId = null
            switchedAt = Long.MIN_VALUE / 2
        }
        suppressedAutoKey = null
    }

    private fun sourceActiveSince(source: VideoSourceInfo): Long? =
        source.channelIds.mapNotNull { activeSince[key(source.userId, it)] }.minOrNull()

    private fun autoActiveSince(source: VideoSourceInfo): Long? =
        source.channelIds.filter { it in autoChannels }.mapNotNull { activeSince[key(source.userId, it)] }.minOrNull()

    fun autoTalker(sources: List<VideoSourceInfo>, now: Long): VideoSourceInfo? {
        val eligible = autoEligible(sources)
        // Suppression lasts only while the suppressed source stays eligible; once it leaves, it
        // may be chosen again when it returns.
        if (eligible.none { it.key == suppressedAutoKey }) suppressedAutoKey = null
        val visible = eligible.filterNot { it.key == suppressedAutoKey }
        val live = visible.filter { it.live }
        val sticky = visible.find { it.producerId == lastAutoVideoProducerId }
        if (sticky == null) lastAutoVideoProducerId = null
        // Holds the current auto source for VIDEO_AUTO_HOLD_MS after a talker-driven switch.
        if (sticky != null && now - switchedAt < VIDEO_AUTO_HOLD_MS) return sticky
        val talker = live
            .filter { val t = autoActiveSince(it); t != null && now - t >= VIDEO_AUTO_STABLE_MS }
            .maxByOrNull { autoActiveSince(it) ?: 0L }
        val talkerSince = talker?.let { autoActiveSince(it) } ?: (Long.MIN_VALUE / 2)
        // A different talker displaces the sticky source only if it started talking later than the
        // talker chosen before.
        val selectedTalker = talker?.takeIf { sticky == null || it == sticky || talkerSince > lastAutoTalkerSince }
        if (selectedTalker != null) lastAutoTalkerSince = talkerSince
        val selected = selectedTalker ?: sticky ?: if (live.size == 1) live[0] else autoFallback(live)
        val changed = selected?.producerId != lastAutoVideoProducerId
        if (changed) lastAutoVideoProducerId = selected?.producerId
        if (selectedTalker != null) {
            // Only talker picks start the hold; a change made by fallback resets switchedAt to
            // "never", so no hold applies.
            if (changed || switchedAt == Long.MIN_VALUE / 2) switchedAt = now
        } else if (changed) switchedAt = Long.MIN_VALUE / 2
        return selected
    }

    fun autoEligible(sources: List<VideoSourceInfo>): List<VideoSourceInfo> = sources.filter { source -> source.channelIds.any { it in autoChannels } }

    fun autoFallback(sources: List<VideoSourceInfo>): VideoSourceInfo? = sources.minByOrNull(VideoSourceInfo::key)

    fun choose(sources: List<VideoSourceInfo>, now: Long): VideoSourceInfo? {
        // Forgets the sticky producer once it is gone or no longer in an auto channel.
        if (sources.none { it.producerId == lastAutoVideoProducerId && it.channelIds.any { id -> id in autoChannels } }) {
            lastAutoVideoProducerId = null
        }
        return mainSource(sources) ?: sources.find(pinnedKey)
            ?: sources.find(lastManualKey)
            ?: autoTalker(sources, now)
    }

    private fun key(uid: String, ch: String) = "$uid:$ch"
    private fun List<VideoSourceInfo>.find(key: String?): VideoSourceInfo? = key?.let { key -> find { it.key == key } }
}
