package pl.meldador.intercom.diag

/** Kierunek medium: wysyłanie lub odbiór. */
enum class RtpStatsRole { SEND, RECV }
