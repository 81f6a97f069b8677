package pl.meldador.intercom.service

import kotlinx.coroutines.withTimeoutOrNull
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.network.LanDiscovery

/**
 * Okno wykrywania docelowego serwera w LAN, ograniczone do 90 s. Po zamknięciu okna
 * wykrywanie jest zatrzymywane, a licznik porażek serwera głównego zerowany.
 */
internal class IdentityDiscovery(
    private val discovery: LanDiscovery,
    private val service: IntercomService,
    private val targetServerId: String,
) {
    suspend fun run() {
        discovery.start()
        try {
            // Returns null after 90 s instead of throwing, so a missing target server simply
            // closes the window.
            withTimeoutOrNull(90_000L) {
                service.identityDiscoveryLookup(discovery, targetServerId)
            }
        } finally {
            // A failing stop is swallowed so the streak reset and log still run, including on
            // timeout or cancellation.
            runCatching { discovery.stop() }
            service.primaryFailureStreak.set(0)
            AjaLog.event("IDENTITY_DISCOVERY", "STOP", "okno zamknięte")
        }
    }
}
