/*
 * Feeds each command from a flow into IntercomService.handleCommand; emit returns only after
 * handleCommand does, so commands are handled one at a time in emission order.
 */
package pl.meldador.intercom.service

import kotlinx.coroutines.flow.FlowCollector
import pl.meldador.intercom.model.IntercomCommand

internal class IntercomCommandCollector(
    private val service: IntercomService,
) : FlowCollector<IntercomCommand> {
    override suspend fun emit(value: IntercomCommand) {
        service.handleCommand(value)
    }
}
