package pl.meldador.intercom.model

/** Puls BUZZ o poziomie [level] i identyfikatorze [id]. */
data class BuzzerPulse(
    val level: String,
    val id: String,
)
