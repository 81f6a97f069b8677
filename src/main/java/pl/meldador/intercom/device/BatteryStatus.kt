/*
 * Immutable battery snapshot; a null field marks a value left undetermined.
 */
package pl.meldador.intercom.device

data class BatteryStatus(
    val level: Int?,
    val charging: Boolean?,
    val status: String?,
    val timestampMs: Long,
)
