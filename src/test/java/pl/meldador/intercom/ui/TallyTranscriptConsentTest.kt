/*
 * Signs in through the screen, then pushes server events over a second connection signed in as an
 * admin. It checks the resulting UI, shared state, persisted stores and server records. Every test
 * calls onAirListening first: it listens on channel 1 and opens the admin socket, and most pushed
 * events target channel 1. send blocks on the admin's request, so a refusal from the server comes
 * back as a thrown exception. The admin client is created lazily and closed after each test.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.meldador.intercom.R
import pl.meldador.intercom.data.PublicationStore
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.TallyState
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.runtime.IntercomRuntime

/**
 * Tally and talent light, live transcripts, the processing notice, remote consent, content reports and
 * the notification prompt. A second "ada" client is the admin that sends tally, phrases and the notice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TallyTranscriptConsentTest : ScreenTestBase() {
    // Made after the stand-in is trusted, as the peer is.
    private val admin by lazy {
        // Every callback is ignored; the tests use only request and reply through send, and all
        // checked state comes from the app's own client.
        SignalingClient(CoroutineScope(Dispatchers.IO), object : SignalingClient.Listener {
            override fun onOpen() = Unit
            override fun onMessage(message: JSONObject) = Unit
            override fun onClosed(reason: String) = Unit
            override fun onError(error: Throwable) = Unit
            override fun onPing(rttMs: Long) = Unit
        })
    }

    /**
     * Runs after each test; if a test never touched admin, the lazy delegate creates the client
     * here just to close it.
     */
    @After
    fun closeAdmin() = admin.close()

    /** On air, listening on channel 1, with the admin client connected. */
    private fun onAirListening() {
        onAir()
        // Listening on channel 1 is what lets channel-1 transcript phrases reach this client.
        IntercomRuntime.command(IntercomCommand.SetListen("1", true))
        await { "1" in state.listeningChannels }
        admin.connect(edge, token("ada", "ada-pass"))
        // Waits for the socket to report open before any send is attempted.
        await { admin.isOpen() }
    }

    /**
     * runBlocking makes each send wait for the server's reply, so a refused request throws from
     * here.
     */
    private fun send(type: String, fields: JSONObject) = runBlocking { admin.request(type, fields) }

    /**
     * Builds a version-1 processing payload in which each name in active becomes a true flag;
     * processing("transcriptionActive", ttl = 5_000) gives version 1, phraseBufferTtlMs 5000,
     * transcriptionActive true.
     */
    private fun processing(vararg active: String, ttl: Long = 0) = JSONObject().put("version", 1).put("phraseBufferTtlMs", ttl)
        .apply { active.forEach { put(it, true) } }

    @Test
    fun tallyDrivesTheOverlayAndTheTalentLightOnTheTorch() {
        // Registers camera 0 as a back camera with a flash, so the talent light has a torch to
        // drive.
        val cameras = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        cameras.addCamera("0", back)
        onAirListening()

        // A user may not set the tally.
        peer.join("2")
        // The peer's own TALLY_SET must fail, and the local tally stays OFF.
        assertTrue(runCatching { runBlocking { peer.client.request("TALLY_SET", JSONObject().put("channelIds", JSONArray().put("1")).put("state", "PROGRAM")) } }.isFailure)
        assertEquals(TallyState.OFF, state.tallyState)

        // PROGRAM with talentLight set must turn on camera 0's torch as well as the overlay state.
        send("TALLY_SET", JSONObject().put("channelIds", JSONArray().put("1")).put("state", "PROGRAM").put("talentLight", true))
        await { state.tallyState == TallyState.PROGRAM && state.talentLight && cameras.getTorchMode("0") }

        // PREVIEW turns the torch off even though talentLight is still true.
        send("TALLY_SET", JSONObject().put("channelIds", JSONArray().put("1")).put("state", "PREVIEW").put("talentLight", true))
        await { state.tallyState == TallyState.PREVIEW && !cameras.getTorchMode("0") }
    }

    @Test
    fun aTranscriptPhraseShowsAndExpiresAfterEightSeconds() {
        onAirListening()
        // Each phrase is revision 1 for one channel, with a sender display name.
        fun phrase(id: String, channel: String, text: String) = JSONObject().put("phraseId", id).put("revision", 1)
            .put("channelIds", JSONArray().put(channel)).put("text", text).put("sender", JSONObject().put("displayName", "Ada"))

        // Channel 2 is not listened to: that phrase never arrives.
        send("TRANSCRIPT_PHRASE", phrase("p0", "2", "Not for you"))
        // Sent after the channel-2 phrase, so once this one shows, the key-set check proves the
        // other never arrived.
        send("TRANSCRIPT_PHRASE", phrase("p1", "1", "Camera two, stand by"))
        shows("Camera two, stand by")
        // The time is taken once the phrase is visible, to measure how long it lives.
        val shownAt = System.currentTimeMillis()
        assertEquals(setOf("p1"), state.liveTranscripts.keys)

        await { state.liveTranscripts.isEmpty() }
        // The lower bound is 7 s of wall time, a second short of the eight seconds named by the
        // test.
        assertTrue(System.currentTimeMillis() - shownAt >= 7_000)
        // Lets Compose recompose after the state change, so the node check sees the text removed.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Camera two, stand by")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theProcessingNoticeIsAcknowledgedAndStoredOrDeclinedByLoggingOut() {
        // The permission is granted here, while the last test leaves it ungranted and sees the
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onAirListening()
        send("PROCESSING_STATE", processing("transcriptionActive"))
        shows(text(R.string.processing_stt))
        assertFalse(state.processingAcknowledged)
        // Talking waits for the acknowledgement.
        IntercomRuntime.command(IntercomCommand.ToggleTalkSelection("1"))
        IntercomRuntime.command(IntercomCommand.SetLatch(true))
        await { state.latchGlobal }
        assertTrue(state.ownAudioActiveChannels.isEmpty())

        // Joining acknowledges the notice, accepts the terms (persisted in PublicationStore) and
        // lets the held latch start audio on channel 1.
        click(text(R.string.processing_join))
        await { state.processingAcknowledged && state.termsAccepted && state.ownAudioActiveChannels == setOf("1") }
        assertTrue(PublicationStore(app).termsAccepted)

        // The same scope again is already acknowledged; a wider one asks again.
        send("PROCESSING_STATE", processing("transcriptionActive", ttl = 5_000))
        // Only the buffer TTL changed, so the earlier acknowledgement still holds.
        await { state.processing.phraseBufferTtlMs == 5_000L && state.processingAcknowledged }
        // Adding recording on channel 1 widens the scope: the acknowledgement resets and own audio
        // stops until it is accepted again.
        send("PROCESSING_STATE", processing("transcriptionActive", "recordingActive").put("recordingChannels", JSONArray().put("1")))
        await { state.processing.recordingActive && !state.processingAcknowledged && state.ownAudioActiveChannels.isEmpty() }
        // The notice names the recorded channel by its display name.
        shows(text(R.string.processing_recording, "Reżyseria"))

        // Declining logs out and returns to the login screen.
        click(text(R.string.processing_decline))
        await { !state.loggedIn }
        shows(text(R.string.login_connect))
    }

    @Test
    fun remoteConsentAndReportsAndTheNotificationPromptOnce() {
        onAirListening()
        // Phrase capture with a 30 s buffer; joining it is this test's first acknowledgement.
        send("PROCESSING_STATE", processing("phraseCaptureActive", ttl = 30_000))
        click(text(R.string.processing_join))
        // Once the notice is acknowledged the notification permission is asked for, once.
        shows(text(R.string.notification_permission_rationale))
        click(text(R.string.notification_permission_continue))
        // Robolectric records the request instead of showing a dialog; the last one must include
        // POST_NOTIFICATIONS.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // A new scope asks again; after this second join the rationale must not come back.
        send("PROCESSING_STATE", processing("recordingActive"))
        shows(text(R.string.processing_join))
        click(text(R.string.processing_join))
        await { state.processingAcknowledged }
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.notification_permission_rationale))).fetchSemanticsNodes().isEmpty())

        // Settings are opened through the icon's content description.
        clickDescribed(text(R.string.settings_content_description))
        click(text(R.string.remote_microphone_opt_in))
        // Each opt-in updates state and is persisted per kind in PublicationStore; a second tap on
        // the camera opt-in withdraws it again.
        await { state.remoteMicrophoneAllowed && PublicationStore(app).remoteAllowed(camera = false) }
        click(text(R.string.remote_camera_opt_in))
        await { state.remoteCameraAllowed && PublicationStore(app).remoteAllowed(camera = true) }
        click(text(R.string.remote_camera_opt_in))
        await { !state.remoteCameraAllowed && !PublicationStore(app).remoteAllowed(camera = true) }

        // The fields are found by their label text and filled with target and reason.
        type(text(R.string.report_target), "ola")
        type(text(R.string.report_reason), "spam")
        click(text(R.string.report_send))
        shows(text(R.string.report_sent))
        // The server recorded exactly one report, as reporter, target and reason.
        assertEquals(listOf(Triple("ada", "ola", "spam")), server.reports.toList())

        // A report without a reason is refused by the server.
        type(text(R.string.report_reason), "")
        // With an empty reason the request fails and no second report is stored.
        click(text(R.string.report_send))
        // It waits behind the first message's snackbar.
        compose.mainClock.advanceTimeBy(10_000)
        shows(text(R.string.report_failed))
        assertEquals(1, server.reports.size)
    }
}
