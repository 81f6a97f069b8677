/*
 * Checks how AdminPriority sets other talkers' playback volume while admins speak, and how it
 * keeps the set of admins currently talking.
 */
package pl.meldador.intercom.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminPriorityTest {
    @Test
    fun ducksOthersWhileAdminTalksAndStacksWithTts() {
        val admins = setOf("a1", "a2")
        // When an admin is talking and the current talker is not one, the volume is ducked to
        // 0.25. An admin talker, or an empty admin set, keeps 1.0. Speech from TTS ducks by
        // another 0.25, giving 0.0625, unless the talker is an admin. A NaN volume comes out as
        // 0.0.
        assertEquals(listOf(0.25, 1.0, 1.0, 0.0625, 1.0, 0.0), listOf(AdminPriority.apply(1.0, admins, null),
            AdminPriority.apply(1.0, admins, "a2"), AdminPriority.apply(1.0, emptySet(), "u"),
            AdminPriority.apply(1.0, admins, "u", ttsSpeaking = true),
            AdminPriority.apply(1.0, admins, "a1", ttsSpeaking = true, talkerIsAdmin = true), AdminPriority.apply(Double.NaN, null, null)))
    }

    @Test
    fun startAddsOnlyAdminsButStopAlwaysRemoves() {
        // Starting to talk adds an id only when isAdmin is true, and a null set counts as empty.
        assertEquals(setOf("a"), AdminPriority.reduceAdminTalkers(null, "a", active = true, isAdmin = true))
        assertEquals(setOf("a"), AdminPriority.reduceAdminTalkers(setOf("a"), "u", active = true, isAdmin = false))
        // Stopping removes the id even when isAdmin is false, so a talker who has lost admin
        // status is never left in the set.
        assertEquals(emptySet<String>(), AdminPriority.reduceAdminTalkers(setOf("a"), "a", active = false, isAdmin = false))
        // A blank id is ignored and the set stays unchanged.
        assertEquals(setOf("a"), AdminPriority.reduceAdminTalkers(setOf("a"), " ", active = false, isAdmin = true))
    }
}
