package pl.meldador.intercom.ui
