/*
 * Checks that PublicationStore keeps its consent flags in shared preferences, so a new instance on
 * the same context reads what an earlier one wrote.
 */
package pl.meldador.intercom.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicationStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun grantingDisclosesThatSourceAndRevokingKeepsDisclosure() {
        // Writing through one instance and reading through a fresh one proves the value is
        // persisted rather than only held in memory.
        PublicationStore(context).setRemoteAllowed(camera = true, allowed = true)
        val store = PublicationStore(context)
        assertTrue(store.remoteAllowed(camera = true) && store.disclosed(camera = true))
        assertFalse(store.remoteAllowed(camera = false) || store.disclosed(camera = false))
        // Revoking the camera leaves it disclosed, and revoking the never-granted other source
        // does not disclose it.
        store.setRemoteAllowed(camera = true, allowed = false)
        store.setRemoteAllowed(camera = false, allowed = false)
        assertFalse(store.remoteAllowed(camera = true))
        assertTrue(store.disclosed(camera = true))
        assertFalse(store.disclosed(camera = false))
    }

    @Test
    fun processingScopeIsPerHashedSubjectAndEndsLegacyMigration() {
        val store = PublicationStore(context)
        // Legacy migration is wanted only once terms are accepted, and it stops being wanted once
        // any processing scope has been set.
        assertFalse(store.shouldMigrateLegacyProcessingConsent())
        store.termsAccepted = true
        assertTrue(PublicationStore(context).shouldMigrateLegacyProcessingConsent())
        assertNull(store.processingScope("alice@example"))
        // Scope 0 is stored as a real value, distinct from the null that means no scope for that
        // subject.
        store.setProcessingScope("alice@example", 0)
        store.setProcessingScope("bob@example", 3)
        assertEquals(0, store.processingScope("alice@example"))
        assertEquals(3, store.processingScope("bob@example"))
        assertFalse(store.shouldMigrateLegacyProcessingConsent())
        // No preference key contains the subject names, so subjects are stored under derived keys
        // rather than as given.
        val keys = context.getSharedPreferences("aja_publication_consent", Context.MODE_PRIVATE).all.keys
        assertTrue(keys.none { "alice" in it || "bob" in it })
    }
}
