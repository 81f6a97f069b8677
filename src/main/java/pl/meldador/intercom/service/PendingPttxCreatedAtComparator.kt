package pl.meldador.intercom.service

import java.util.Comparator

internal class PendingPttxCreatedAtComparator<T> : Comparator<T> {
    /**
     * Oldest createdAt first; values that are not PendingPttx throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as IntercomService.PendingPttx).createdAt, (b as IntercomService.PendingPttx).createdAt)
}
