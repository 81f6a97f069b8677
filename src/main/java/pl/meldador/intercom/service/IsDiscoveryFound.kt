/*
 * Tells whether a discovery state is the Found case.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.model.DiscoveryState

private fun isDiscoveryFound(state: DiscoveryState): Boolean = state is DiscoveryState.Found
