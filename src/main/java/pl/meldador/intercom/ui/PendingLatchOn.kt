/*
 * Holds the user id and username carried by a PendingLatchOn.
 */
package pl.meldador.intercom.ui

internal data class PendingLatchOn(
    val userId: String,
    val username: String,
)
