/*
 * Saves the network history every 30 seconds until the scope is cancelled.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pl.meldador.intercom.diag.NetworkHistoryStore

internal suspend fun CoroutineScope.persistNetworkHistoryPeriodically() {
    while (isActive) {
        // The wait comes first, so the first save happens 30 seconds after start.
        delay(30_000)
        NetworkHistoryStore.persistNow()
    }
}
