/*
 * Message addressed to a list of channel ids. Unset fields default to no slot, neutral color, no
 * speech and the shared default priority.
 */
package pl.meldador.intercom.model

data class PttxMessage(
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val channelIds: List<String>,
    val kind: String,
    val slotId: String? = null,
    val color: String = "neutral",
    val text: String,
    val createdAt: Long,
    val speak: Boolean = false,
    val priority: String = PTTX_DEFAULT_PRIORITY
)
