package pl.meldador.intercom.data

object CredentialLogoutPolicy {
    /**
     * Returns true for null and for every reason except USER_ALREADY_ONLINE.
     */
    fun shouldRevoke(reason: String?): Boolean =
        reason != "USER_ALREADY_ONLINE"

    // Odrzucenia uwierzytelnienia, przy ktorych token uznaje sie za wydany przez inny wezel.
    fun isForeignNodeAuthRejection(reason: String?): Boolean =
        reason == "ADMIN_FORCE_LOGOUT" ||
            reason == "TOKEN_ISSUER_UNKNOWN" ||
            reason == "Token nieprawidłowy"
}
