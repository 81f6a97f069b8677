package pl.meldador.intercom.model

/** Rola endpointu. */
enum class EndpointRole {
    /** Endpoint główny. */
    PRIMARY,
    /** Endpoint zapasowy. */
    SECONDARY,
}
