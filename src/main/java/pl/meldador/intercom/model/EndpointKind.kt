package pl.meldador.intercom.model

/** Rodzaj endpointu sterowania intercomem. */
enum class EndpointKind {
    /**
     * Local-network endpoint; AJA_CLOUD and MANUAL_PUBLIC are reached over the internet.
     */
    LOCAL_EDGE,
    AJA_CLOUD,
    MANUAL_PUBLIC,
}
