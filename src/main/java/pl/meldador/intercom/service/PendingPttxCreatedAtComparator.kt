/*
 * Orders IntercomService.PendingPttx entries by their createdAt time.
 */
package pl.meldador.intercom.service

import java.util.Comparator

internal class PendingPttxCreatedAtComparator : Comparator<IntercomService.PendingPttx> {
    /**
     * Oldest createdAt first.
     */
    override fun compare(a: IntercomService.PendingPttx, b: IntercomService.PendingPttx): Int = compareValues(a.createdAt, b.createdAt)
}
