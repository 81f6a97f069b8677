/*
 * Adds a private update helper that sets a MutableStateFlow's value to a transform of its current
 * value.
 */
package pl.meldador.intercom.ui

import kotlinx.coroutines.flow.MutableStateFlow

private fun <T> MutableStateFlow<T>.update(transform: (T) -> T) {
    value = transform(value)
}
