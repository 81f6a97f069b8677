/*
 * Clears the buzzer alert after a timeout unless a newer buzzer has taken over.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.delay
import pl.meldador.intercom.runtime.IntercomRuntime

internal suspend fun IntercomService.handleBuzzerExpiry(id: String, emergency: Boolean) {
    delay(if (emergency) 4_500 else 2_000)
    // A different id means a later buzzer owns the alert and its own expiry.
    if (activeBuzzerId == id) {
        activeBuzzerId = null
        buzzerExpiryJob = null
        IntercomRuntime.update { it.copy(buzzerAlertActive = false) }
    }
}
