/*
 * Models the states of looking up an organisation code: none, searching, failed, not found, found
 * with a directory entry, or remembered by name.
 */
package pl.meldador.intercom.ui

import pl.meldador.intercom.network.OrgDirectoryEntry

sealed interface OrgLookup {
    data object None : OrgLookup
    data class Searching(val code: String) : OrgLookup
    data class Failed(val code: String) : OrgLookup
    data class NotFound(val code: String) : OrgLookup
    data class Found(val entry: OrgDirectoryEntry) : OrgLookup
    data class Remembered(val code: String, val displayName: String) : OrgLookup
}
