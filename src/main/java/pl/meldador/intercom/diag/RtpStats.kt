package pl.meldador.intercom.diag

/**
 * Różnica `current - previous`; `null`, gdy brakuje którejś wartości
 * lub licznik się cofnął.
 */
fun deltaOrNull(previous: Long?, current: Long?): Long? {
    if (previous == null || current == null) return null
    val delta = current - previous
    // A counter reset, e.g. 500 after 900, gives null, not -400.
    return if (delta < 0L) null else delta
}
