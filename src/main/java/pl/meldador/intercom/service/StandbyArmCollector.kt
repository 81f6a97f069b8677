/*
 * Collector over Boolean values that arms remote camera standby on the service and then refreshes
 * the notification each time true arrives.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.FlowCollector

private class StandbyArmCollector<T>(
    private val service: IntercomService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // false is ignored; arming comes first so the refreshed notification is built after
        // standby is armed.
        if (value) {
            service.armRemoteCameraStandby()
            service.updateNotification()
        }
    }
}
