package pl.meldador.intercom.network

/**
 * Outcome of a rejected auth request.
 */
internal enum class AuthRejectionAction {
    RETRY_PRIMARY,
    RETRY_SECONDARY,
    CLEAR_SESSION,
}
