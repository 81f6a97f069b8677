package pl.meldador.intercom.ui

/**
 * Selects whether the presence sheet lists channels or users.
 */
private enum class PresenceSheetView {
    CHANNELS,
    USERS,
}
