package pl.meldador.intercom.model

/**
 * Only a built-in microphone enables AEC, NS and full-duplex talk.
 */
fun AudioSettings.withMicrophoneDefaults(builtInMicrophone: Boolean): AudioSettings = copy(
    fsAecEnabled = builtInMicrophone,
    fsNsEnabled = builtInMicrophone,
    androidUsbAggressiveDspEnabled = false,
    androidTalkFullDuplex = builtInMicrophone,
)

val AppState.isIntercomAdmin: Boolean get() = role == "admin"
