/*
 * Checks SessionStore's reading and writing of the two preference files, the plain settings file
 * and the credentials file. It covers legacy values being rewritten on load, credentials being
 * cleared only when a complete pair fails to decrypt, and intercom and PTTX state round-trips
 * through fresh instances. It also covers how a stored session merges a remote-access advert.
 * Every write uses commit so the next new store reads it at once.
 */
package pl.meldador.intercom.data

import android.content.Context
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.LatencyProfile
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.model.normalizePttxPresets
import pl.meldador.intercom.network.RemoteAccessPolicy.Advert

// Robolectric has no AndroidKeyStore, so saving a session or token cannot be tested here.
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The plain file holds the endpoint, legacy fields and intercom state; the credentials file
     * holds the encrypted token pair.
     */
    private val prefs = context.getSharedPreferences("aja_intercom_native", Context.MODE_PRIVATE)
    private val credentials = context.getSharedPreferences("aja_intercom_native_credentials", Context.MODE_PRIVATE)

    @Test
    fun legacyPortIsRewrittenEvenWhenNoTokenLoads() {
        // Port 3027 is rewritten to 3026 even though loading returns null for want of a token.
        prefs.edit(commit = true) { putString("host", "box.local").putInt("port", 3027) }
        assertNull(SessionStore(context).loadRememberedSession())
        assertEquals(3026, prefs.getInt("port", -1))
    }

    @Test
    fun undecryptableCredentialIsClearedButAHalfStoredOneIsNot() {
        prefs.edit(commit = true) { putString("host", "box.local").putInt("port", 3026) }
        // A ciphertext with no IV is treated as half-stored and is left alone.
        credentials.edit(commit = true) { putString("token_ciphertext", "AAAA") }
        assertNull(SessionStore(context).loadSession())
        assertTrue(credentials.contains("token_ciphertext"))
        // Once the IV is present the pair is complete, fails to decrypt, and the whole credentials
        // file is emptied.
        credentials.edit(commit = true) { putString("token_iv", "AAAAAAAAAAAAAAAA") }
        assertNull(SessionStore(context).loadSession())
        assertTrue(credentials.all.isEmpty())
    }

    @Test
    fun clearSessionDropsTokenFromBothStoresAndKeepsEndpoint() {
        prefs.edit(commit = true) { putString("host", "box.local").putString("token", "plain").putBoolean("session_active", true) }
        credentials.edit(commit = true) { putString("token_ciphertext", "AAAA").putString("token_iv", "AAAA") }
        SessionStore(context).clearSession()
        // getBoolean defaults to true here, so the check passes only if clearSession writes
        // session_active as false; merely removing the key would fail it.
        assertFalse(prefs.contains("token") || prefs.getBoolean("session_active", true))
        assertEquals("box.local", prefs.getString("host", null))
        assertTrue(credentials.all.isEmpty())
    }

    @Test
    fun intercomStateRoundTrips() {
        val audio = AudioSettings(true, false, true, false, true, LatencyProfile.STABLE)
        val expected = SessionStore.SavedIntercomState(
            setOf("1"), setOf("1", "2"), setOf("3"), setOf("4"), VideoTxRoutingMode.INDEPENDENT, setOf("5"),
            true, true, false, mapOf("1" to 0.5), mapOf("ann" to 1.5), "r", "k", "Speaker", null,
            AudioInputSource.USB_HDMI, audio, false, true, EndpointPreference.FORCE_NET,
        )
        // Every field of the expected state is passed positionally to the saver, so a fresh store
        // must read back an equal value.
        with(expected) {
            SessionStore(context).saveIntercomState(
                selectedTalk, listening, detachedListen, videoAutoOff, videoTxRoutingMode, selectedVideoTxChannelIds,
                latch, keepAwake, offlineBeepEnabled, channelVolumes, userVolumes, routeId, routeKey, routeLabel, routeType,
                audioInputSource, audio, audioProcessingManual, audioRouteManual, endpointPreference,
            )
        }
        assertEquals(expected, SessionStore(context).loadIntercomState())
    }

    @Test
    fun olderIntercomStateInfersManualProcessingAndDropsBadValues() {
        // Older saves have ns and aec but no manual flag: ns on with aec off is read as manual.
        // One non-numeric volume drops the whole map to empty, and an unknown endpoint preference
        // falls back to AUTO.
        prefs.edit(commit = true) {
            putBoolean("ns", true).putBoolean("aec", false)
            putString("channel_volumes", """{"1":0.5,"2":"loud"}""").putString("endpoint_preference", "BOGUS")
        }
        val state = SessionStore(context).loadIntercomState()
        assertTrue(state.audioProcessingManual)
        assertEquals(emptyMap<String, Double>(), state.channelVolumes)
        assertEquals(EndpointPreference.AUTO, state.endpointPreference)
        // With aec also on, the same older state reads as not manual.
        prefs.edit(commit = true) { putBoolean("aec", true) }
        assertFalse(SessionStore(context).loadIntercomState().audioProcessingManual)
    }

    @Test
    fun pttxCacheRoundTripsAndDropsBlankUserAndNonPositiveRevision() {
        val store = SessionStore(context)
        // An empty store has no PTTX cache and returns null.
        assertNull(store.loadPttxCache())
        val presets = normalizePttxPresets(listOf(PttxPreset("slot1", "green", "Stand by", speak = true)))
        store.savePttxCache(presets, "user-1", 7L, syncPending = true)
        assertEquals(StoredPttxCache(presets, "user-1", 7L, true), store.loadPttxCache())
        // A blank user and a revision of 0 are both stored as null, while the presets and the sync
        // flag are kept.
        store.savePttxCache(presets, " ", 0L, syncPending = false)
        assertEquals(StoredPttxCache(presets, null, null, false), store.loadPttxCache())
    }

    @Test
    fun remoteAccessDropsManualSecondaryEqualToAdvertisedAndKeepsInstanceWhenUnchanged() {
        val manual = ServerConfig("pub.example", 443, EndpointKind.MANUAL_PUBLIC)
        val session = StoredSession(ServerConfig("box.local", 3026), "t", "ann", secondaryServer = manual)
        // Hosts are compared without case, so a manual secondary equal to the advertised https
        // host on the default 443 is dropped. The advertised server keeps the manual kind and port
        // but takes the advert's host case.
        val updated = session.withRemoteAccess(Advert("ACTIVE", null, "https://PUB.example"))
        assertNull(updated.secondaryServer)
        assertEquals(manual.copy(host = "PUB.example"), updated.advertisedPublicServer)
        // A different port, 8443, makes the manual secondary distinct, so it stays.
        assertEquals(manual, session.withRemoteAccess(Advert("ACTIVE", null, "https://pub.example:8443")).secondaryServer)
        // A PENDING advert with no public URL changes nothing, and the same instance comes back.
        assertSame(session, session.withRemoteAccess(Advert("PENDING", "https://c.example", null)))
    }
}
