/*
 * Video transmit routing modes; parsing maps unrecognised values to FOLLOW_TALK.
 */
package pl.meldador.intercom.model

enum class VideoTxRoutingMode {
    FOLLOW_TALK,
    INDEPENDENT,
}
