package pl.meldador.intercom.model

data class PttxColorOption(val id: String, val label: String)
