package pl.meldador.intercom.model

/**
 * Lokalne ustawienia przetwarzania audio: flagi DSP, tryb niezawodności
 * [reliabilityMode] oraz profil opóźnień [latencyProfile].
 */
data class AudioSettings(
    val echoCancellation: Boolean = false,
    val noiseSuppression: Boolean = false,
    val autoGainControl: Boolean = false,
    val speechEnhancement: Boolean = false,
    val reliabilityMode: Boolean = false,
    val latencyProfile: LatencyProfile = LatencyProfile.STANDARD,
)
