package pl.meldador.intercom.runtime

/** Two meters fed from one capture frame: RMS (body of the signal) and Peak (transient ceiling).
 *
 *  [serverConfirmed] tells whether the voice is confirmed to have reached the server; it defaults to
 *  true. See `micVuServerConfirmed`. */
data class MicVuReading(
  val rmsLevel: Float = 0f,
  val peakLevel: Float = 0f,
  val rmsDb: Float = -60f,
  val peakDb: Float = -60f,
  val clip: Boolean = false,
  val serverConfirmed: Boolean = true,
)
