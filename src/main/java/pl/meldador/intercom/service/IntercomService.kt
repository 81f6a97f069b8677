package pl.meldador.intercom.service

/**
 * Reminders 0–2 wait 10 s, 3–5 wait 30 s, later ones 60 s.
 */
internal fun offlineSignalIntervalMs(remindersPlayed: Int): Long = when {
    remindersPlayed < 3 -> 10_000L
    remindersPlayed < 6 -> 30_000L
    else -> 60_000L
}
