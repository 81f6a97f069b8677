package pl.meldador.intercom.rtc

/**
 * Holds at most one live producer. A producer for which [closed] returns true
 * (or throws) is treated as closed and is never kept in the slot.
 */
class ExclusiveProducerSlot<T>(private val closed: (T) -> Boolean) {
    private var value: T? = null

    @Synchronized
    fun liveOrNull(): T? {
        val current = value ?: return null
        // If the closed check throws, the producer counts as closed and is dropped from the slot.
        if (runCatching { closed(current) }.getOrDefault(true)) {
            value = null
            return null
        }
        return current
    }

    @Synchronized
    fun install(candidate: T): Boolean {
        if (runCatching { closed(candidate) }.getOrDefault(true)) return false
        val existing = liveOrNull()
        // Re-installing the same instance succeeds. A different live producer blocks installation,
        // but a closed one was already cleared by liveOrNull.
        if (existing != null && existing !== candidate) return false
        value = candidate
        return true
    }

    @Synchronized
    fun clearIf(candidate: T): Boolean {
        // Comparison is by identity, so an equal but distinct producer leaves the slot untouched.
        if (value !== candidate) return false
        value = null
        return true
    }

    @Synchronized
    fun take(): T? {
        // The value is returned without a closed check, so it may already be closed.
        val current = value
        value = null
        return current
    }
}
