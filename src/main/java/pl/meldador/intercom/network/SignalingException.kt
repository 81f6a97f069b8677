package pl.meldador.intercom.network

/** A correlated ERROR reply to a signaling request: the server's code and message. */
class SignalingException(val code: String, message: String) : Exception(message)
