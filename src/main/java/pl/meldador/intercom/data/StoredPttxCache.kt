/*
 * A PttxPreset list with its user id, server revision and pending-sync flag.
 */
package pl.meldador.intercom.data

import pl.meldador.intercom.model.PttxPreset

data class StoredPttxCache(
    val presets: List<PttxPreset>,
    val userId: String?,
    val serverRevision: Long?,
    val syncPending: Boolean,
)
