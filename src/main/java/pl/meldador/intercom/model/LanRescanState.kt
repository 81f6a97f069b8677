package pl.meldador.intercom.model

/**
 * Stan ręcznego ponownego skanowania LAN.
 *
 * Oddzielny od [DiscoveryState].
 */
sealed interface LanRescanState {
    /** Spoczynek — żaden skan nie trwa. */
    data object Idle : LanRescanState

    /** Trwa skanowanie. */
    data object Scanning : LanRescanState

    /** Serwer odpowiedział — dostępny w LAN. */
    data class Found(
        val serverId: String,
        val host: String,
        val port: Int,
        val displayName: String
    ) : LanRescanState

    /** Skanowanie zakończone bez odpowiedzi. */
    data object NotFound : LanRescanState
}
