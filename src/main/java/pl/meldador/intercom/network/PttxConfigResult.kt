package pl.meldador.intercom.network

import pl.meldador.intercom.model.PttxPreset

/**
 * Lista presetow + numer rewizji.
 *
 * [conflict] = true oznacza konflikt wersji.
 */
data class PttxConfigResult(
    val presets: List<PttxPreset>,
    val revision: Long,
    val conflict: Boolean = false,
)
