/*
 * ExclusiveProducerSlot holds at most one live producer. Its lambda reports whether a producer is
 * closed, and a producer whose check throws is treated as not live.
 */
package pl.meldador.intercom.rtc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExclusiveProducerSlotTest {
    private data class P(val id: Int, var closed: Boolean = false, var broken: Boolean = false)

    @Test
    fun holdsOneLiveProducerAndDropsClosedOrBrokenOnes() {
        /**
         * The check throws for broken producers and otherwise returns closed.
         */
        val slot = ExclusiveProducerSlot<P> { check(!it.broken); it.closed }
        val a = P(1)
        val b = P(2)
        /**
         * Installing the same instance again returns true, but the equal copy P(1) is refused
         * while a is live, and clearIf with that copy returns false, so identity decides, not
         * equals.
         */
        assertEquals(listOf(true, true, false, false), listOf(slot.install(a), slot.install(a), slot.install(P(1)), slot.clearIf(P(1))))
        a.closed = true
        /**
         * Once a is closed, b takes its place; a broken newcomer is refused.
         */
        assertEquals(listOf(true, false), listOf(slot.install(b), slot.install(P(3, broken = true))))
        b.broken = true
        assertEquals(null, slot.liveOrNull())
        val c = P(4)
        slot.install(c)
        c.closed = true
        /**
         * take returns the held producer even though it is closed, then leaves the slot empty.
         */
        assertEquals(listOf(c, null), listOf(slot.take(), slot.take()))
    }
}
