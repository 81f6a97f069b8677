package pl.meldador.intercom.model

/**
 * Tryb pracy przez internet.
 */
enum class InternetMode {
    /**
     * No internet operation; the other two values choose how internet works.
     */
    OFF,
    CLOUD,
    PUBLIC_ADDRESS,
}
