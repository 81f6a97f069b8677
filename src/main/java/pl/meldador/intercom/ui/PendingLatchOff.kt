/*
 * Holds the user id and username carried by a PendingLatchOff.
 */
package pl.meldador.intercom.ui

internal data class PendingLatchOff(
    val userId: String,
    val username: String,
)
