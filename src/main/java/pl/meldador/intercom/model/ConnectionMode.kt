package pl.meldador.intercom.model

/**
 * Tryb połączenia.
 *
 * AUTO:   adres serwera wybierany automatycznie.
 * MANUAL: operator wybiera adres ręcznie.
 */
enum class ConnectionMode {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    AUTO,
    MANUAL,
}
