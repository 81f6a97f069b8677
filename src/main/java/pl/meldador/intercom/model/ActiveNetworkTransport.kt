package pl.meldador.intercom.model

/** Typ aktywnego transportu sieciowego wraz z nazwą do wyświetlenia. */
enum class ActiveNetworkTransport(val displayName: String) {
    ETHERNET("Ethernet"),
    WIFI("Wi-Fi"),
    CELLULAR("Sieć komórkowa"),
    /**
     * LTE and FIVE_G are separate entries from the generic CELLULAR.
     */
    LTE("LTE"),
    FIVE_G("5G");
}
