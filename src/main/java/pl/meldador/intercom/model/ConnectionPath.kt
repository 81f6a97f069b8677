package pl.meldador.intercom.model

/**
 * Wykryta ścieżka połączenia:
 *   LOCAL    → sieć lokalna hosta
 *   INTERNET → połączenie zdalne
 *   OFFLINE  → brak dostępnej ścieżki
 */
enum class ConnectionPath {
    LOCAL,
    INTERNET,
    /**
     * OFFLINE is a path result, separate from ConnectionStatus.DISCONNECTED.
     */
    OFFLINE,
}
