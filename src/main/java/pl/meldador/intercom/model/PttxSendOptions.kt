package pl.meldador.intercom.model

/**
 * Priority is a free string here, so unknown values are not rejected.
 */
data class PttxSendOptions(val priority: String, val speak: Boolean)
