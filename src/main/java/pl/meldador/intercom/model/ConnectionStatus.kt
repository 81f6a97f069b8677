package pl.meldador.intercom.model

/**
 * Status połączenia.
 */
enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    SIGNALING_CONNECTED,        // Połączenie sygnalizacyjne otwarte
    WEBRTC_CONNECTED,           // Połączenie WebRTC zestawione
    RECONNECTING,               // Ponowne łączenie po zerwaniu
    /**
     * ERROR is kept apart from DISCONNECTED, so a failure stays distinguishable.
     */
    ERROR,
}
