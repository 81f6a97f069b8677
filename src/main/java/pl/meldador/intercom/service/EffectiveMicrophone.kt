package pl.meldador.intercom.service

// What the microphone is actually doing, as opposed to what the user asked for.
enum class EffectiveMicrophone {
  RUNNING,
  // Audio is wanted, but Android is withholding the microphone from the app.
  SUSPENDED_BY_ANDROID,
  /**
   * Distinct from SUSPENDED_BY_ANDROID, which covers audio wanted but withheld.
   */
  OFF,
}
