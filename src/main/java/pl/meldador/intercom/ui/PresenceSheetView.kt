/*
 * Lists the two values a PresenceSheetView can take: CHANNELS and USERS.
 */
package pl.meldador.intercom.ui

internal enum class PresenceSheetView {
    CHANNELS,
    USERS,
}
