package pl.meldador.intercom.model

/** Polityka użytkownika preferująca endpoint lokalny, internetowy lub wybierany automatycznie. */
enum class EndpointPreference { AUTO, FORCE_LAN, FORCE_NET }
