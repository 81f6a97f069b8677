package pl.meldador.intercom.service

import java.util.Comparator
import pl.meldador.intercom.model.PresenceUser

internal class UsernameComparator<T> : Comparator<T> {
    /**
     * Usernames differing only in case compare equal; values other than PresenceUser throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as PresenceUser).username.lowercase(), (b as PresenceUser).username.lowercase())
}
