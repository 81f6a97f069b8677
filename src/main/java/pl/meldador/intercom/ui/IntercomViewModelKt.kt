package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.MutableStateFlow

private fun <T> MutableStateFlow<T>.update(transform: (T) -> T) {
    value = transform(value)
}

/**
 * Wait in milliseconds after the last edit before an organization code lookup runs.
 */
private const val ORG_LOOKUP_DEBOUNCE_MS = 600L
