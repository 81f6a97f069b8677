package pl.meldador.intercom.service

import java.util.Comparator
import pl.meldador.intercom.model.PresenceUser

internal class UsernameComparator : Comparator<PresenceUser> {
    /**
     * Usernames differing only in case compare equal.
     */
    override fun compare(a: PresenceUser, b: PresenceUser): Int = compareValues(a.username.lowercase(), b.username.lowercase())
}
