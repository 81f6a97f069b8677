package pl.meldador.intercom.service

/**
 * Zapisana intencja sesji.
 */
data class PersistedSessionIntent(
    val sessionActive: Boolean,
    val latch: Boolean,
    val remoteLatchOwned: Boolean,
    val suspendedByAndroid: Boolean,
)
