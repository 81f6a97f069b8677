/*
 * Holds one flag telling whether a buzzer send was delivered.
 */
package pl.meldador.intercom.network

data class BuzzerSendResult(val delivered: Boolean)
