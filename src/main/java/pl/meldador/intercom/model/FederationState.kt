package pl.meldador.intercom.model

/**
 * Stan sesji federacyjnej między serwerami Edge.
 */
enum class FederationState { INACTIVE, CONNECTING, SYNCED }
