package pl.meldador.intercom.model

/**
 * Only a built-in microphone enables AEC and NS.
 */
fun AudioSettings.withMicrophoneDefaults(builtInMicrophone: Boolean): AudioSettings = copy(
    echoCancellation = builtInMicrophone,
    noiseSuppression = builtInMicrophone,
)

val AppState.isIntercomAdmin: Boolean get() = role == "admin"
