package pl.meldador.intercom.model

/**
 * Stan wykrywania serwera w sieci lokalnej.
 */
sealed interface DiscoveryState {
    /** Spoczynek — nie skanuje. */
    data object Idle : DiscoveryState

    /** Trwa wyszukiwanie. */
    data class Searching(val cycle: Long = 0) : DiscoveryState

    /** Odkryto co najmniej jeden serwer. */
    data class Found(val servers: List<DiscoveredServer>) : DiscoveryState

    /**
     * Automatyczne wykrywanie niedostępne na tym urządzeniu. Nie mylić z „nic nie
     * znaleziono”.
     */
    data object Unavailable : DiscoveryState
}
