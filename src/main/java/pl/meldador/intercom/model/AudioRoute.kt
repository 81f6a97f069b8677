package pl.meldador.intercom.model

/**
 * Jedna ścieżka audio do wyboru (wyjście/wejście).
 *
 * - [id] — techniczny identyfikator ścieżki.
 * - [stableKey] — klucz preferencji (domyślnie równy [id]).
 * - [label] — krótka nazwa dla selektora.
 * - [type] — typ urządzenia audio, do grupowania.
 * - [available] — false, gdy ścieżka jest obecnie niedostępna.
 */
data class AudioRoute(
    val id: String,
    val label: String,
    val type: Int,
    val available: Boolean = true,
    val stableKey: String = id,
)
