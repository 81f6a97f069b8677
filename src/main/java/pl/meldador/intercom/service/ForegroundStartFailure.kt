/*
 * Lists three distinct reasons reported for a failed foreground start.
 */
package pl.meldador.intercom.service

enum class ForegroundStartFailure { BACKGROUND_START_DENIED, WHILE_IN_USE_DENIED, UNEXPECTED }
