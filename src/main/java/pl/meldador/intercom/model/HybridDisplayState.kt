package pl.meldador.intercom.model

/**
 * Stan warstwy hybrydowej pokazywany w interfejsie.
 */
enum class HybridDisplayState {
    LAN,
    LAN_FEDERATED,
    INTERNET_AJA_CLOUD,
    INTERNET_MANUAL,
    /**
     * Shown while switching back from internet to LAN, as tracked by FailbackState.
     */
    FAILBACK_PENDING,
    CONNECTING,
    OFFLINE,
}
