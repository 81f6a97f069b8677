/*
 * Runs the real IntercomService under Robolectric against the server from startStandIn, with a
 * second SignalingClient (Peer) logged in as another account. Each test goes on air through
 * comeOnAir: it stores a session, grants the microphone, reports a speaker, starts the service
 * from the intent that connect sends, and waits for WEBRTC_CONNECTED. Commands go in through
 * IntercomRuntime.command. Their effects are read from the process-wide IntercomRuntime.state,
 * from the server's client records, or from the peer's received messages. Because that state
 * outlives a test, stop tears everything down and resets the runtime.
 */
package pl.meldador.intercom.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioRouteSnapshot
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.network.startStandIn
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.video.VideoPublishRequest
import pl.meldador.intercom.video.VideoRuntimeState
import standin.host.AndroidKeyStoreStandIn
import standin.host.AppHost
import standin.host.UsbHost

/**
 * Closes the video and RTC side as onDestroy does, and waits for it, so none of it runs after the test (onDestroy
 * launches it and returns).
 */
internal fun IntercomService.closeMedia() {
    // Launched on the main dispatcher, so it only runs as the main looper is pumped. AppHost.await
    // polls until the job counts as completed, which covers both a normal end and a failure. Only
    // then does the caller go on.
    val closing = CoroutineScope(Dispatchers.Main).launch { closeVideoAndRtc() }
    AppHost.await { closing.isCompleted }
}

/** The service as the app starts it, against the stand-in server, with a second client ("ola"). */
@RunWith(RobolectricTestRunner::class)
class IntercomServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test object starts its own server. Its port and edgeId go into the ServerConfig that
     * both the service's session and the peer use.
     */
    private val server = startStandIn()
    private val edge = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
    /**
     * Stays null until a test builds the service, so stop's safe calls skip the service side when
     * no test started it.
     */
    private var controller: ServiceController<IntercomService>? = null
    private val peer = Peer()
    /**
     * The custom getter reads the runtime's value on every access. Each await condition therefore
     * sees the latest state, not a copy taken once.
     */
    private val state: AppState get() = IntercomRuntime.state.value

    init {
        // Runs when JUnit constructs the test object, after the property initializers above, and
        // so before any test method or @After.
        AndroidKeyStoreStandIn.install()
    }

    /**
     * The order matters. The peer's socket closes first. The media teardown is waited for before
     * destroy. The server closes only after the service is gone. Last, the IntercomRuntime globals
     * are reset, because they belong to the process and would otherwise leak into the next test.
     */
    @After
    fun stop() {
        peer.client.close()
        // Waited for here because destroy's onDestroy only launches the same teardown and returns,
        // which would let it run on after the test.
        controller?.get()?.closeMedia()
        controller?.destroy()
        server.close()
        // Both the visibility flag and the whole AppState are put back to their defaults, so the
        // next test starts from a fresh state.
        IntercomRuntime.activityVisible = false
        IntercomRuntime.replace(AppState())
    }

    /**
     * Blocks the test thread until the server's login answers, and yields the token alone.
     */
    private fun token(user: String, password: String) = runBlocking { AuthRepository().login(edge, user, password).token }

    /** A stored session, started through IntercomService.connect as the login does. */
    private fun comeOnAir(): IntercomService {
        // The session must be saved before the service starts, because the start goes through the
        // stored session rather than through a fresh login.
        SessionStore(app).saveSession(StoredSession(edge, token("ada", "ada-pass"), "ada"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone's own speaker, as the OS reports it.
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // A single built-in speaker is offered, so audio routing has exactly one communication
        // device to pick.
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(listOf(speaker))
        // connect only issues a start request. Robolectric does not run services by itself, so the
        // next line builds the service from the captured intent and drives create and startCommand
        // by hand.
        IntercomService.connect(app)
        controller = Robolectric.buildService(IntercomService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Fails with "timed out" if the service has not reached WEBRTC_CONNECTED within 15 s of
        // real time.
        await { state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED }
        return controller!!.get()
    }

    /**
     * One pump after the command lets the work the runtime posts to the main looper run before the
     * next assertion. Results that need the network still need await.
     */
    private fun command(command: IntercomCommand) {
        IntercomRuntime.command(command)
        pump()
    }

    private fun pump() {
        // idleFor moves Robolectric's paused main clock on by 20 ms and runs every task due by
        // then. Delayed work, such as the service's timers, therefore advances 20 ms per pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The real sleep gives the IO threads, the server and the peer's socket time to progress,
        // which the virtual clock alone cannot do.
        Thread.sleep(20)
    }

    private fun await(condition: () -> Boolean) {
        // The deadline is in real time. With about 20 ms slept per round, a wait ends after
        // roughly 750 pumps, about 15 s on both clocks. check then throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            pump()
        }
    }

    /**
     * Reads only the peer's latest presence. It is false before any PRESENCE_UPDATE has come in,
     * or when the user is absent from that channel.
     */
    private fun talking(user: String, channel: String): Boolean = peer.presence(channel).any { it.first == user && it.second }

    /** Ola, a second client on the stand-in: listens on channel 2 and can talk on it. */
    private inner class Peer {
        /**
         * The client's callback appends from an IO coroutine while the test thread iterates.
         * CopyOnWriteArrayList lets those reads go over a snapshot without a
         * ConcurrentModificationException.
         */
        val messages = CopyOnWriteArrayList<JSONObject>()
        /**
         * Only messages are kept; open, close, error and ping are ignored. That is why join checks
         * readiness through isOpen rather than a callback.
         */
        val client = SignalingClient(CoroutineScope(Dispatchers.IO), object : SignalingClient.Listener {
            override fun onOpen() = Unit
            override fun onMessage(message: JSONObject) { messages += message }
            override fun onClosed(reason: String) = Unit
            override fun onError(error: Throwable) = Unit
            override fun onPing(rttMs: Long) = Unit
        })

        fun join() {
            client.connect(edge, token("ola", "ola-pass"))
            await { client.isOpen() }
            // Sent only once the socket is open. The peer listens on channel "2" alone, and
            // runBlocking returns only after the server's reply.
            runBlocking { client.request("LISTEN_STATE", JSONObject().put("channelIds", JSONArray().put("2"))) }
        }

        fun talk(channel: String) = runBlocking {
            // The send transport must exist first, because its id from the reply's params is
            // needed by both calls that follow. The DTLS and RTP parameters are sent as empty
            // objects, and the call returns the server's producerId.
            val id = client.request("SFU_CREATE_TRANSPORT", JSONObject().put("direction", "send")).getJSONObject("params").getString("id")
            client.request("SFU_CONNECT_TRANSPORT", JSONObject().put("transportId", id).put("dtlsParameters", JSONObject()))
            client.request(
                "SFU_PRODUCE",
                JSONObject().put("transportId", id).put("kind", "audio").put("rtpParameters", JSONObject())
                    .put("channelIds", JSONArray().put(channel)).put("appData", JSONObject().put("role", "talk")),
            ).getString("producerId")
        }

        /** (user, talking) on [channel] in the latest presence. */
        fun presence(channel: String): List<Pair<String, Boolean>> {
            // Earlier presence updates are ignored. An empty list comes back when no update has
            // arrived yet or the latest one has no entry for the channel.
            val latest = messages.lastOrNull { it.optString("type") == "PRESENCE_UPDATE" } ?: return emptyList()
            val users = latest.getJSONObject("channels").optJSONArray(channel) ?: return emptyList()
            // getString and getBoolean throw if an entry lacks username or talking.
            return (0 until users.length()).map { users.getJSONObject(it).let { u -> u.getString("username") to u.getBoolean("talking") } }
        }
    }

    @Test
    fun storedSessionComesOnAirWithItsNotification() {
        comeOnAir()
        assertTrue(state.loggedIn && state.serviceRunning)
        assertEquals(mapOf("1" to "Reżyseria", "2" to "Kamery", "3" to "Scena"), state.channelNames)
        // The !! throws a NullPointerException if the server gave no permission entry for channel
        // "2".
        assertTrue(state.permissions["2"]!!.talk)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(IntercomService.NOTIFICATION_ID)
        // The notification is read by its fixed NOTIFICATION_ID, and its text names the host from
        // the session's ServerConfig.
        assertEquals("Connected to 127.0.0.1", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun talkByLatchMomentaryAndSoloReachesTheServer() {
        comeOnAir()
        peer.join()
        command(IntercomCommand.ToggleTalkSelection("3"))
        // Channel "3" grants no talk to this account, so the toggle is refused with a message and
        // the selection stays empty.
        assertEquals(app.getString(R.string.msg_no_t_permission), state.transientMessage)
        assertEquals(emptySet<String>(), state.selectedTalkChannels)

        command(IntercomCommand.ToggleTalkSelection("2"))
        command(IntercomCommand.SetLatch(true))
        await { talking("ada", "2") }
        // Checked only after presence shows talking. By then the peer has also been told of the
        // new producer from "ada".
        assertTrue(peer.messages.any { it.optString("type") == "SFU_NEW_PRODUCER" && it.optString("username") == "ada" })
        command(IntercomCommand.SetLatch(false))
        await { !talking("ada", "2") }

        command(IntercomCommand.MomentaryTalkStart)
        await { talking("ada", "2") }
        command(IntercomCommand.MomentaryTalkStop)
        await { !talking("ada", "2") }

        // Solo talk goes out on channel "1" alone, even though "2" is still selected. After the
        // stop, nothing is active and "2" is not talking either.
        command(IntercomCommand.SoloTalkStart("1"))
        await { state.ownAudioActiveChannels == setOf("1") }
        command(IntercomCommand.SoloTalkStop)
        await { state.ownAudioActiveChannels.isEmpty() }
        assertFalse(talking("ada", "2"))
    }

    @Test
    fun listenConsumesAnotherTalkerAndMutesWithoutAudioFocus() {
        val service = comeOnAir()
        peer.join()
        command(IntercomCommand.SetListen("2", true))
        await { state.listeningChannels == setOf("2") }
        peer.talk("2")
        // One consumer for the peer's producer, with its flag true once it plays.
        await { service.rtc.consumerStates().values.toList() == listOf(true) }
        assertEquals(setOf("ola"), state.remoteTalkersByChannel["2"])

        // The focus listener is taken from the last request the service made, so the changes below
        // go straight to the service's own handler.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        pump()
        // Losing focus sets every consumer's flag to false without removing it; regaining focus
        // sets it back to true.
        assertEquals(listOf(false), service.rtc.consumerStates().values.toList())
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        pump()
        assertEquals(listOf(true), service.rtc.consumerStates().values.toList())

        command(IntercomCommand.SetListen("2", false))
        // Listening off removes the consumer entirely rather than only muting it.
        await { service.rtc.consumerStates().isEmpty() }
    }

    @Test
    fun volumesApplyPerChannelAndUserAndReset() {
        val service = comeOnAir()
        command(IntercomCommand.SetChannelVolume("2", 0.5))
        command(IntercomCommand.SetUserVolume("ola", 9.0))
        // The expected value shows the user volume of 9.0 counting as 1.5 and being multiplied by
        // the channel's 0.5, which gives 0.75. The delta of 1e-9 absorbs floating-point error.
        assertEquals(0.5 * 1.5, service.effectiveVolume("2", "ola", false), 1e-9)
        // The channel volume is persisted, so a new SessionStore reads 0.5 back.
        assertEquals(0.5, SessionStore(app).loadIntercomState().channelVolumes["2"]!!, 1e-9)
        command(IntercomCommand.ResetAllVolumes)
        // After the reset both factors are 1.0, so the product is 1.0.
        assertEquals(1.0, service.effectiveVolume("2", "ola", false), 1e-9)
    }

    /**
     * Null when no notification with that id has been posted.
     */
    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(IntercomService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun serverDropIsNoticedAndTheSessionReconnectsWithItsTalk() {
        comeOnAir()
        command(IntercomCommand.ToggleTalkSelection("1"))
        command(IntercomCommand.SetLatch(true))
        await { server.isTalking("ada") }
        // The connection keys are snapshotted before the drop, so the check at the end can tell
        // the reconnected client from the old one.
        val dropped = server.clients.keys.toSet()
        // Closing with code 1001 from the server side is the drop the service must notice.
        server.clients.values.forEach { it.socket.close(1001, "going away") }
        await { state.offlineIndicationActive }
        await { state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && !state.offlineIndicationActive }
        // The latch is restored on the new connection: a new client for "ada" must carry at least
        // one talk.
        await { server.clients.filterKeys { it !in dropped }.values.any { it.account.username == "ada" && it.talks.isNotEmpty() } }
    }

    @Test
    fun anAdminReleaseDuringTheLatchsStartLeavesTheAppOffAirAsTheServerHasIt() {
        comeOnAir()
        command(IntercomCommand.ToggleTalkSelection("1"))
        // Each of the three rounds sends SetLatch again without pumping, so the release meets a
        // different point of the latch's start.
        repeat(3) {
            // The release comes while the latch's talk producer is being made.
            IntercomRuntime.command(IntercomCommand.SetLatch(true))
            runBlocking { AuthRepository().forcePttOff(edge, token("ada", "ada-pass"), "ada", null) }
            // The app must end with the latch off, in line with the server, which no longer has
            // "ada" talking.
            await { !state.latchGlobal && !server.isTalking("ada") }
            pump()
            // One more pump lets queued main-looper work run, so late producer work cannot have
            // turned own audio back on.
            assertEquals(emptySet<String>(), state.ownAudioActiveChannels)
        }
    }

    @Test
    fun theNotificationWaitsForAudioWhenTheRouteGoesEvenWhileTalking() {
        val service = comeOnAir()
        command(IntercomCommand.ToggleTalkSelection("1"))
        command(IntercomCommand.SetLatch(true))
        await { notificationText() == app.getString(R.string.notification_connected_transmitting) }
        // An empty, not-ready snapshot is fed in directly on the test thread, as if the audio
        // route had gone.
        service.onAudioRouteSnapshot(AudioRouteSnapshot(emptyList(), null, ready = false, usesBuiltInMicrophone = null, usbInput = null, builtInMicInput = null))
        // Asserted without a pump, so the notification is expected to change within
        // onAudioRouteSnapshot itself. "Waiting for audio" takes precedence over "transmitting".
        assertEquals(app.getString(R.string.notification_connected_waiting_audio), notificationText())
    }

    @Test
    fun aRememberedLatchTalksOnTheChannelsTheUserMayStillTalkOn() {
        // Latched on 1 and 3; ada may talk on 1 and 2.
        SessionStore(app).saveIntercomState(
            selectedTalk = setOf("1", "3"), listening = emptySet(), detachedListen = emptySet(), videoAutoOff = emptySet(), latch = true,
            keepAwake = false, offlineBeepEnabled = true, channelVolumes = emptyMap(), userVolumes = emptyMap(), routeId = null, routeKey = null,
            routeLabel = null, routeType = null, audioInputSource = AudioInputSource.DEVICE, audio = AudioSettings(), audioProcessingManual = false,
            audioRouteManual = false,
        )
        comeOnAir()
        // Of the remembered channels only "1" is still talkable, so own audio covers "1" and
        // channel "3" is dropped.
        await { state.ownAudioActiveChannels == setOf("1") && server.isTalking("ada") }
        // The remembered latch stays on for the channels that remain.
        assertTrue(state.latchGlobal)
    }

    @Test
    fun aSessionTheSystemRestoresWaitsForTheUserAndItsResumeNotificationGoesOnResume() {
        SessionStore(app).saveSession(StoredSession(edge, token("ada", "ada-pass"), "ada"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildService(IntercomService::class.java).create()
        // The system restarts the sticky service without an intent while the app is not on screen.
        controller!!.get().onStartCommand(null, 0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val resume = { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.notification_resume_title) } }
        // With no intent and a stored session, the service posts the resume notification instead
        // of logging in.
        assertTrue(resume())
        assertFalse(state.loggedIn)

        // The user resumes: the app asks for the session.
        IntercomService.connect(app)
        // The same service instance gets the intent that connect sent, with a new startId of 2.
        controller!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        await { state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED }
        // Once the session is on air, the resume notification is gone from all posted
        // notifications.
        assertFalse(resume())
    }

    @Test
    fun cameraVideoNeedsThePermissionAndFollowsPtt() {
        comeOnAir()
        command(IntercomCommand.ToggleVideoTxSelection("3"))
        // Video transmit is refused on channel "3" for lack of permission, in the same way as
        // talk.
        assertEquals(app.getString(R.string.vs_no_tx_permission), state.transientMessage)
        command(IntercomCommand.ToggleTalkSelection("1"))
        command(IntercomCommand.StartVideo(VideoPublishRequest("Cam")))
        // Without the CAMERA grant, StartVideo only sets a status and publishes nothing.
        assertEquals(app.getString(R.string.vs_camera_not_granted), state.video.publishStatus)
        assertFalse(state.video.publishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        command(IntercomCommand.StartVideo(VideoPublishRequest("Cam")))
        // Once the grant and camera "0" exist, the start is still refused while IntercomRuntime
        // reports no visible activity.
        assertEquals(app.getString(R.string.vs_start_from_visible_app), state.video.publishStatus)
        IntercomRuntime.activityVisible = true
        command(IntercomCommand.StartVideo(VideoPublishRequest("Cam")))
        await { state.video.publishing }
        // FOLLOW_PTT, the default mode: the video is held while ada does not talk and goes out while she does.
        val video = server.clients.values.single { it.account.username == "ada" }.videos.values.single()
        assertTrue(video.paused)
        command(IntercomCommand.SetLatch(true))
        await { !video.paused && state.video.runtimeState == VideoRuntimeState.VIDEO_LIVE }
        command(IntercomCommand.SetLatch(false))
        await { video.paused }
        // The permission taken away in the system settings stops the video.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Revoking the grant while publishing removes the video from the server.
        await { server.clients.values.single { it.account.username == "ada" }.videos.isEmpty() }
        assertEquals(app.getString(R.string.vs_camera_revoked), state.video.publishStatus)
    }

    @Test
    fun usbCaptureNeedsTheGrantAndResumesWhenTheGrabberComesBack() {
        comeOnAir()
        command(IntercomCommand.ToggleTalkSelection("1"))
        val grabber = UsbHost.grabber()
        UsbHost.attach(app, grabber)
        // An attached grabber without a grant shows up as one device with permitted false.
        await { state.video.usbDevices.singleOrNull()?.permitted == false }
        command(IntercomCommand.RequestUsbVideoPermission(grabber.deviceName))
        UsbHost.answer(app, grabber, granted = false)
        // A denied answer leaves a status message but does not stop the second request below.
        await { state.video.usbStatus == app.getString(R.string.vs_usb_not_granted) }
        command(IntercomCommand.RequestUsbVideoPermission(grabber.deviceName))
        UsbHost.answer(app, grabber, granted = true)
        await { state.video.usbDevices.single().permitted }

        command(IntercomCommand.StartVideo(VideoPublishRequest("Grabber", "usb_capture", deviceId = grabber.deviceName)))
        await { state.video.publishing }
        val ada = server.clients.values.single { it.account.username == "ada" }
        // The server records the source type from the producer's appData.
        assertEquals("usb_capture", ada.videos.values.single().appData.optString("sourceType"))

        UsbHost.detach(app, grabber)
        // Detaching the grabber stops publishing and removes the video on the server.
        await { !state.video.publishing && ada.videos.isEmpty() }
        UsbHost.attach(app, grabber, permitted = true)
        // Reattaching with a grant resumes publishing with no new StartVideo command.
        await { state.video.publishing && ada.videos.size == 1 }
    }

    @Test
    fun theMainVideoAsksItsUsbPublisherForProgramAudio() {
        comeOnAir()
        command(IntercomCommand.ToggleTalkSelection("1"))
        val grabber = UsbHost.grabber()
        UsbHost.attach(app, grabber, permitted = true)
        // The grabber's audio input, a source as the OS reports it.
        val usbAudio = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
            .also {
                // The audio port's fields are set by reflection, so the device reports a 48 kHz
                // stereo 16-bit PCM input.
                val port = ReflectionHelpers.getField<Any>(it, "mPort")
                ReflectionHelpers.setField(port, "mRole", 1)
                ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(48_000))
                ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_STEREO))
                ReflectionHelpers.setField(port, "mChannelIndexMasks", intArrayOf())
                ReflectionHelpers.setField(port, "mFormats", intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
            }
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(usbAudio))
        command(IntercomCommand.StartVideo(VideoPublishRequest("Grabber", "usb_capture", deviceId = grabber.deviceName)))
        await { state.video.publishing }
        val ada = server.clients.values.single { it.account.username == "ada" }

        // Choosing the app's own USB video as main, by its producer id, makes the server hold one
        // program-audio entry for "ada".
        command(IntercomCommand.SetMainVideo(state.video.ownProducerId!!))
        await { ada.programAudio.size == 1 }
        // An empty id clears the main video, and the program audio is removed with it.
        command(IntercomCommand.SetMainVideo(""))
        await { ada.programAudio.isEmpty() }
    }

    @Test
    fun logoutClearsTheSessionAndStopsTheService() {
        val service = comeOnAir()
        command(IntercomCommand.Logout)
        await { !state.loggedIn }
        // Logout deletes the stored session, so a later start has nothing to restore.
        assertNull(SessionStore(app).loadSession())
        // The service stops itself, and the server no longer lists any connection for "ada".
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(server.clients.values.any { it.account.username == "ada" })
    }
}
