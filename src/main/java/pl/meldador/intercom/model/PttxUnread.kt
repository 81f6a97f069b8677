package pl.meldador.intercom.model

/**
 * Priority is a plain string, matching the preset's defaultPriority.
 */
data class PttxUnread(val messageId: String, val color: String, val priority: String, val createdAt: Long)
