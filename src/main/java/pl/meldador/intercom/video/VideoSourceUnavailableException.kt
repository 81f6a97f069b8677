/*
 * Defines an IllegalStateException subtype that carries only a message, so callers can catch this
 * case by its own type.
 */
package pl.meldador.intercom.video

class VideoSourceUnavailableException(message: String) : IllegalStateException(message)
