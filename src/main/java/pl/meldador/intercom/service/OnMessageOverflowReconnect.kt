/*
 * Handles a message overflow with a full RTP reconnect.
 */
package pl.meldador.intercom.service

internal fun IntercomService.onMessageOverflowReconnect() {
    performFullRtpReconnect(reason = "przepełnienie kolejki signalingu")
}
