package pl.meldador.intercom.model

/** Stan procesu automatycznego powrotu z internetu na LAN. */
enum class FailbackState { NONE, PROBING, PENDING_AUDIO }
