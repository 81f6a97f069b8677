/*
 * Delivery result pairing a message id with delivered and total recipient counts.
 */
package pl.meldador.intercom.model

data class PttxDelivery(
    val messageId: String,
    val deliveredCount: Int,
    val recipientCount: Int
)
