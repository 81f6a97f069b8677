/*
 * Outcome flags and status; every field except delivered has a default value.
 */
package pl.meldador.intercom.network

data class ForcePttOnResult(
    val accepted: Boolean = true,
    val status: String = "",
    val delivered: Boolean,
    val offline: Boolean = false,
    val acked: Boolean = false,
    val noTalkSelected: Boolean = false
)
