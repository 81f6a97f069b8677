@file:JvmName("ProcessingStateKt")

package pl.meldador.intercom.model

/**
 * Transmission needs both accepted terms and acknowledged processing; either false blocks it.
 */
val AppState.publicationTransmissionAllowed: Boolean
    get() = termsAccepted && processingAcknowledged
