package pl.meldador.intercom.model

/**
 * Skąd brane jest audio TX:
 *  - DEVICE   — mikrofon urządzenia.
 *  - USB_HDMI — wejście audio karty USB/HDMI.
 */
enum class AudioInputSource {
    /**
     * An enum value holds one source, so TX never takes both inputs.
     */
    DEVICE,
    USB_HDMI,
}
