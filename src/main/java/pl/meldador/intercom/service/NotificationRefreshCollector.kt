/*
 * Collector that ignores each emitted value and only asks IntercomService to rebuild its
 * notification, for flows of any type.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationRefreshCollector<T>(
    private val service: IntercomService,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        service.updateNotification()
    }
}
