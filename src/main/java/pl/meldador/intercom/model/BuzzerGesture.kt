package pl.meldador.intercom.model

/**
 * Model gestu BUZZ — czysta domena: poziom pulsu zależny od czasu
 * przytrzymania przycisku.
 */
object BuzzerGesture {
    /**
     * Czas przytrzymania przycisku (ms) wymagany na tryb EMERGENCY.
     * The threshold is inclusive: a hold of exactly 1500 ms gives emergency, isArmed is true and
     * progress reaches 1.
     */
    const val EMERGENCY_THRESHOLD_MS = 1500L
    const val LEVEL_BUZZ = "buzz"
    const val LEVEL_EMERGENCY = "emergency"

    /** Poziom pulsu wynikajacy z czasu przytrzymania. */
    fun levelForHold(heldMs: Long): String =
        if (heldMs >= EMERGENCY_THRESHOLD_MS) LEVEL_EMERGENCY else LEVEL_BUZZ

    /** Czy przytrzymanie osiagnelo prog trybu EMERGENCY. */
    fun isArmed(heldMs: Long): Boolean = heldMs >= EMERGENCY_THRESHOLD_MS

    /** Postep do progu EMERGENCY, ograniczony do [0,1]. */
    fun progress(heldMs: Long): Float =
        (heldMs.toFloat() / EMERGENCY_THRESHOLD_MS.toFloat()).coerceIn(0f, 1f)
}
