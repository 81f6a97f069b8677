/*
 * Possible responses to a rejected authentication, from retrying to clearing the session.
 */
package pl.meldador.intercom.network

enum class AuthRejectionAction {
    RETRY_PRIMARY,
    RETRY_SECONDARY,
    CLEAR_SESSION,
}
