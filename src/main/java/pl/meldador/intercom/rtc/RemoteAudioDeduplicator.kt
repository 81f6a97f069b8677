/*
 * Picks, for each remote talker, the one audio producer that should be audible when the same
 * talker reaches this client through several consumers. Consumers are kept as candidates keyed by
 * producer id, with their channels and talker, next to the set of talkers currently active on each
 * channel. Every mutating method first updates these maps, then calls reconcile for each talker
 * whose choice may have changed, and reconcile alone writes the per-talker selection.
 * enabledProducers reads all three maps to decide which producers play. All public methods
 * synchronize on the instance, so reconcile always runs under that lock.
 */
package pl.meldador.intercom.rtc

internal class RemoteAudioDeduplicator {
    /**
     * One consumer of a remote producer. The channel set is never empty and the talker is never
     * blank: putConsumer rejects such input, and removeChannel drops a candidate whose last
     * channel goes.
     */
    data class Candidate(
        val producerId: String,
        val channelIds: Set<String>,
        val talkerId: String
    ) {
        /**
         * Takes the first channel in the set's iteration order; toSet in putConsumer keeps the
         * order in which the channels were given.
         */
        val channelId: String get() = channelIds.firstOrNull().orEmpty()
    }

    /**
     * The linked map keeps insertion order, so the first candidate in reconcile is the talker's
     * earliest inserted producer. Putting an existing key again keeps its old position.
     */
    private val candidatesByProducer = linkedMapOf<String, Candidate>()
    /**
     * Channel id to the talkers currently talking on it. An empty set is removed instead of
     * stored.
     */
    private val activeTalkersByChannel = mutableMapOf<String, MutableSet<String>>()
    /**
     * Talker id to the producer id chosen for it. Only reconcile writes it, and clearConsumers
     * empties it.
     */
    private val selectedProducerByTalker = mutableMapOf<String, String>()

    @Synchronized
    fun putConsumer(producerId: String, channelId: String, talkerId: String?) {
        putConsumer(producerId, setOf(channelId), talkerId)
    }

    @Synchronized
    fun putConsumer(producerId: String, channelIds: Set<String>, talkerId: String?) {
        // Ids are trimmed and blank channel ids are dropped. A call with no usable channel or a
        // blank talker is ignored, and any earlier entry for the producer stays as it was.
        val trimmedTalkerId = talkerId?.trim().orEmpty()
        val trimmedChannelIds = channelIds.mapNotNull { id -> id.trim().takeIf { it.isNotBlank() } }.toSet()
        if (producerId.isBlank() || trimmedChannelIds.isEmpty() || trimmedTalkerId.isBlank()) return
        val previousTalkerId = candidatesByProducer[producerId]?.talkerId
        candidatesByProducer[producerId] = Candidate(producerId, trimmedChannelIds, trimmedTalkerId)
        // If the producer now belongs to another talker, the old talker's selection may still name
        // it, so that talker is reconciled without it.
        if (previousTalkerId != null && previousTalkerId != trimmedTalkerId) {
            reconcile(previousTalkerId)
        }
        reconcile(trimmedTalkerId)
    }

    @Synchronized
    fun removeConsumer(producerId: String) {
        // An unknown producer id is a no-op.
        val removed = candidatesByProducer.remove(producerId) ?: return
        reconcile(removed.talkerId)
    }

    @Synchronized
    fun removeChannel(channelId: String) {
        // Talkers that were active on the channel lose an active channel, so they are reconciled
        // even if none of their candidates used it.
        val affectedTalkers = activeTalkersByChannel.remove(channelId).orEmpty().toMutableSet()
        // filter builds a separate list, so removing entries from candidatesByProducer inside
        // forEach is allowed.
        candidatesByProducer.values
            .filter { channelId in it.channelIds }
            .forEach { candidate ->
                affectedTalkers += candidate.talkerId
                val remaining = candidate.channelIds - channelId
                // For example, a candidate on {A, B} becomes {B} when A is removed, while a
                // candidate on {A} alone is dropped.
                if (remaining.isEmpty()) candidatesByProducer.remove(candidate.producerId)
                else candidatesByProducer[candidate.producerId] = candidate.copy(channelIds = remaining)
            }
        affectedTalkers.forEach(::reconcile)
    }

    @Synchronized
    fun replaceActiveTalkers(channelId: String, talkerIds: Set<String>) {
        // The union of old and new talkers is reconciled, so both those who stopped and those who
        // started talking are covered.
        val affectedTalkers = activeTalkersByChannel[channelId].orEmpty().toMutableSet()
        val activeTalkers = talkerIds
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .toMutableSet()
        affectedTalkers += activeTalkers
        // Blank ids were dropped above, so an update with only blank ids clears the channel.
        if (activeTalkers.isEmpty()) activeTalkersByChannel.remove(channelId)
        else activeTalkersByChannel[channelId] = activeTalkers
        affectedTalkers.forEach(::reconcile)
    }

    @Synchronized
    fun setTalkerActive(channelId: String, talkerId: String, active: Boolean) {
        // Unlike the other setters, ids are not trimmed here; only blank ones are rejected.
        if (channelId.isBlank() || talkerId.isBlank()) return
        val activeTalkers = activeTalkersByChannel[channelId].orEmpty().toMutableSet()
        if (active) activeTalkers += talkerId else activeTalkers.remove(talkerId)
        if (activeTalkers.isEmpty()) activeTalkersByChannel.remove(channelId)
        else activeTalkersByChannel[channelId] = activeTalkers
        reconcile(talkerId)
    }

    @Synchronized
    fun clearConsumers() {
        // Active talkers are left as they were, so presence known before a reconnect still counts
        // for new consumers.
        candidatesByProducer.clear()
        selectedProducerByTalker.clear()
    }

    @Synchronized
    fun clearAll() {
        clearConsumers()
        activeTalkersByChannel.clear()
    }

    @Synchronized
    fun enabledProducers(
        knownProducerIds: Set<String>,
        receivingEnabled: Boolean
    ): Map<String, Boolean> {
        // With receiving off, every known producer is reported as false regardless of selection.
        if (!receivingEnabled) return knownProducerIds.associateWith { false }
        return knownProducerIds.associateWith { producerId ->
            val candidate = candidatesByProducer[producerId] ?: return@associateWith true
            // A producer is audible only if it is its talker's selection and the talker is active
            // on one of its channels. Example: p1 on {A} and p2 on {B} for talker T, with p1
            // selected and T active on A, gives p1 true and p2 false. If T is active nowhere, both
            // are false.
            selectedProducerByTalker[candidate.talkerId] == producerId &&
                candidate.channelIds.any { channelId ->
                    candidate.talkerId in activeTalkersByChannel[channelId].orEmpty()
                }
        }
    }

    @Synchronized
    fun selectedProducer(talkerId: String): String? = selectedProducerByTalker[talkerId]

    @Synchronized
    fun candidate(producerId: String): Candidate? = candidatesByProducer[producerId]

    @Synchronized
    fun activeChannels(producerId: String): Set<String> {
        val candidate = candidatesByProducer[producerId] ?: return emptySet()
        // Keeps the candidate's own channel order, restricted to channels where its talker is
        // active.
        return candidate.channelIds.filterTo(linkedSetOf()) { channelId ->
            candidate.talkerId in activeTalkersByChannel[channelId].orEmpty()
        }
    }

    @Synchronized
    fun audibleCount(talkerId: String, knownProducerIds: Set<String>): Int {
        // Receiving is forced on, so the count ignores muting. Since the selection map holds one
        // producer per talker, the result is 0 or 1.
        val enabled = enabledProducers(knownProducerIds, receivingEnabled = true)
        return enabled.count { (producerId, isEnabled) ->
            isEnabled && candidatesByProducer[producerId]?.talkerId == talkerId
        }
    }

    // Keeps the current producer while it still covers an active channel; otherwise
    // picks the first candidate on an active channel, falling back to the first candidate.
    private fun reconcile(talkerId: String) {
        // The talker's candidates, in insertion order.
        val talkerCandidates = candidatesByProducer.values.filter { it.talkerId == talkerId }
        if (talkerCandidates.isEmpty()) {
            // A talker with no candidates keeps no selection.
            selectedProducerByTalker.remove(talkerId)
            return
        }
        // Channels on which presence reports this talker as talking.
        val activeChannels = activeTalkersByChannel
            .filterValues { talkerId in it }
            .keys
        val currentProducerId = selectedProducerByTalker[talkerId]
        // Discards a selection whose producer has since moved to another talker; this happens when
        // putConsumer reconciles the previous talker.
        val currentCandidate = currentProducerId
            ?.let { candidatesByProducer[it] }
            ?.takeIf { it.talkerId == talkerId }
        val keepCurrent = activeChannels.isNotEmpty() &&
            currentCandidate?.channelIds.orEmpty().any(activeChannels::contains)
        // Example: candidates p1 on {A} and p2 on {B}, with p1 current and the talker active on B.
        // keepCurrent is false, so p2 is chosen. If the talker is active nowhere, the current
        // choice stays, so a silent talker's selection does not switch.
        val selected = when {
            keepCurrent -> currentCandidate
            activeChannels.isNotEmpty() -> talkerCandidates
                .firstOrNull { it.channelIds.any(activeChannels::contains) }
            currentCandidate != null -> currentCandidate
            else -> talkerCandidates.first()
        } ?: talkerCandidates.first()
        selectedProducerByTalker[talkerId] = selected.producerId
    }
}
