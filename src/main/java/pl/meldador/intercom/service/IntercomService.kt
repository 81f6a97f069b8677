/*
 * Runs a signed-in intercom session as an Android foreground service. It loads the stored session
 * and saved channel state, authenticates each connection with a profile request, then opens
 * signaling and drives the RTC client and the video session for listen, talk and video. State goes
 * out only through IntercomRuntime updates, and UI commands come in on IntercomRuntime.commands
 * and pass through handleCommand. Each signaling attempt bumps a generation counter, and open and
 * close callbacks carry the generation they saw, so late callbacks from an older socket are
 * dropped. EndpointFailoverPolicy chooses between the primary and secondary endpoints; while the
 * secondary is in use, a probe loop and LAN identity discovery look for a way back.
 */
package pl.meldador.intercom.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioDeviceManager
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.audio.AudioFocusController
import pl.meldador.intercom.audio.AudioRouteSnapshot
import pl.meldador.intercom.audio.BuzzerPlayer
import pl.meldador.intercom.audio.ConnectionSignalPlayer
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.data.PublicationStore
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.data.effectiveSecondaryServer
import pl.meldador.intercom.data.withRemoteAccess
import pl.meldador.intercom.device.PowerReliabilityManager
import pl.meldador.intercom.device.TorchController
import pl.meldador.intercom.diag.AutoLatencyController
import pl.meldador.intercom.diag.NetworkHistoryStore
import pl.meldador.intercom.diag.NetworkQualitySampler
import pl.meldador.intercom.diag.RtpFlowSample
import pl.meldador.intercom.diag.RtpFlowWatchdog
import pl.meldador.intercom.diag.RtpStatsCollector
import pl.meldador.intercom.model.ActiveNetworkTransport
import pl.meldador.intercom.model.AdminPriority
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.BuzzerGesture
import pl.meldador.intercom.model.BuzzerPulse
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.FailbackState
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.LanRescanState
import pl.meldador.intercom.model.PresenceUser
import pl.meldador.intercom.model.PttxDelivery
import pl.meldador.intercom.model.PttxMessage
import pl.meldador.intercom.model.PttxUnread
import pl.meldador.intercom.model.appendPttxHistory
import pl.meldador.intercom.model.buildPttxSendPayload
import pl.meldador.intercom.model.defaultPttxPresets
import pl.meldador.intercom.model.normalizePttxPresets
import pl.meldador.intercom.model.parsePttxMessagePayload
import pl.meldador.intercom.model.resolvePttxSendOptions
import pl.meldador.intercom.model.ProcessingConsentPolicy
import pl.meldador.intercom.model.ProcessingState
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.model.TallyState
import pl.meldador.intercom.model.VolumeLimits
import pl.meldador.intercom.model.listenSelectionLocked
import pl.meldador.intercom.model.publicationTransmissionAllowed
import pl.meldador.intercom.model.reduceLiveTranscripts
import pl.meldador.intercom.model.talkSelectionLocked
import pl.meldador.intercom.model.volumesLocked
import pl.meldador.intercom.model.withMicrophoneDefaults
import pl.meldador.intercom.network.AuthHttpException
import pl.meldador.intercom.network.AuthRejectionAction
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.ConnectionManager
import pl.meldador.intercom.network.ConnectionRoute
import pl.meldador.intercom.network.DefaultNetworkChangeAction
import pl.meldador.intercom.network.EndpointFailoverPolicy
import pl.meldador.intercom.network.EndpointRecoveryDecision
import pl.meldador.intercom.network.EndpointRecoveryPlanner
import pl.meldador.intercom.network.EndpointSessionPolicy
import pl.meldador.intercom.network.FailbackAudioSnapshot
import pl.meldador.intercom.network.LanDiscovery
import pl.meldador.intercom.network.LanReturnPolicy
import pl.meldador.intercom.network.RemoteAccessPolicy
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.rtc.RtcClient
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.video.AndroidVideoEnvironment
import pl.meldador.intercom.video.VideoSession
import pl.meldador.intercom.video.autoVideoChannels
import pl.meldador.intercom.video.effectiveVideoTxChannels
import pl.meldador.intercom.video.isVideoSessionMessage

/**
 * Gives the pause after a reminder, with the count of reminders already played starting at zero:
 * counts 0–2 give 10 s, 3–5 give 30 s, and anything higher gives 60 s. As used by
 * enterOfflineState, beeps sound at 0, 10, 20, 30, 60, 90, 120 and 180 s, and then every minute.
 * Negative counts fall in the first branch.
 */
internal fun offlineSignalIntervalMs(remindersPlayed: Int): Long = when {
    remindersPlayed < 3 -> 10_000L
    remindersPlayed < 6 -> 30_000L
    else -> 60_000L
}

/**
 * The signed-in session in the foreground: signaling to the session's server, talk and listen
 * through [RtcClient], reconnects and LAN/internet failover. The UI talks to it only through
 * [IntercomRuntime] (state out, commands in).
 */
class IntercomService : Service() {
    /** A PTTX send waiting for the connection; flushed oldest first. */
    internal data class PendingPttx(val clientMessageId: String, val payload: JSONObject, val createdAt: Long)

    /**
     * One scope holds all service work, on the main thread with immediate dispatch. SupervisorJob
     * stops a failing child from cancelling its siblings. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set in onCreate, so nothing may read it before the service is created. It holds the
     * persisted session, intercom state, PTTX cache and video publish settings.
     */
    internal lateinit var store: SessionStore
    private lateinit var publications: PublicationStore
    /**
     * Makes the HTTP calls to an endpoint: the profile (me), discovery info, admin actions, PTTX
     * presets and content reports.
     */
    internal val auth = AuthRepository()
    /**
     * Null before a session starts and after logout. It is replaced with a new copy on each change
     * rather than mutated. It is volatile so every thread reads the latest reference.
     */
    @Volatile
    internal var session: StoredSession? = null
    /**
     * True from the first successful startSession until logout or onDestroy. connectSignaling,
     * onConnectionLost, restoreAfterOpen and the probe loop all return early while it is false.
     */
    @Volatile
    internal var active = false
    /**
     * A secondary role is offered only while the current session has an effective secondary
     * server. The lambda reads the session each time it is called, so later SetSecondaryServer
     * changes take effect.
     */
    internal val endpointPolicy = EndpointFailoverPolicy(hasSecondary = { session?.effectiveSecondaryServer != null })
    /**
     * Set in onCreate. It schedules reconnects, whose callback is connectSignaling, and reports
     * changes of the default network.
     */
    internal lateinit var connections: ConnectionManager
    /**
     * Counts connection losses that did not make the policy switch endpoint. It resets when the
     * endpoint changes and when an identity discovery window closes.
     */
    internal val primaryFailureStreak = AtomicInteger()
    private lateinit var signaling: SignalingClient
    private lateinit var audioEngine: AudioEngine
    /**
     * Set in onCreate on top of signaling and the audio engine. It is reset before every new
     * signaling connect.
     */
    internal lateinit var rtc: RtcClient
    /** Created with the video transport; see closeVideoAndRtc. */
    internal lateinit var video: VideoSession
    internal lateinit var audioFocus: AudioFocusController
    private lateinit var audioDevices: AudioDeviceManager
    private lateinit var power: PowerReliabilityManager
    private lateinit var signals: ConnectionSignalPlayer
    internal lateinit var torchController: TorchController
    internal lateinit var buzzer: BuzzerPlayer
    private lateinit var rtpStats: RtpStatsCollector
    private val watchdog = RtpFlowWatchdog()
    private val qualitySampler = NetworkQualitySampler()
    private val autoLatency = AutoLatencyController()
    /**
     * The id of the buzz now on screen. It is set by onBuzzer and cleared by DismissCurrentBuzzer.
     */
    internal var activeBuzzerId: String? = null
    /**
     * A newer buzz or a dismissal cancels this job, so at most one expiry is pending.
     */
    internal var buzzerExpiryJob: Job? = null
    /**
     * Holds PTTX sends made while signaling was closed. restoreAfterOpen flushes them in createdAt
     * order, and they are not persisted.
     */
    private val pendingPttx = mutableListOf<PendingPttx>()
    /**
     * Lets only one applyTalk run at a time.
     */
    private val talkLock = Mutex()
    /**
     * The server's revision of the preset list. It comes from the profile or, failing that, from
     * the cache of the same user, and is sent with preset saves.
     */
    private var pttxRevision: Long? = null
    /**
     * Created lazily on the first spoken PTTX and shut down in onDestroy.
     */
    private var tts: TextToSpeech? = null

    // Each signaling connection gets a generation; callbacks of an older one are ignored.
    private val generation = AtomicLong()
    /**
     * Buffers up to 256 server messages for the single consumer started in onCreate. When the
     * buffer is full, trySend fails and the listener starts a reconnect instead.
     */
    private val incoming = Channel<JSONObject>(capacity = 256)
    /**
     * The user id from the profile. applyPresence leaves this user out of the remote talkers.
     */
    private var selfUserId: String? = null
    /**
     * The remote-access advert from the last profile. tryAdvertisedLan reads its LAN candidate
     * from here.
     */
    private var remoteAccess: RemoteAccessPolicy.Advert? = null
    /**
     * The last audio route snapshot. applyInputSource picks the input device from it, and the
     * device is null until the first snapshot arrives.
     */
    private var routeSnapshot: AudioRouteSnapshot? = null
    /**
     * False while audio focus is unavailable. The RTP watchdog expects flow only while this is
     * true.
     */
    private var receivingEnabled = true
    /**
     * True while TTS reads a PTTX aloud. It is passed to AdminPriority.apply when computing
     * volumes.
     */
    private var ptxtSpeaking = false
    /**
     * Adds the camera type to the foreground service types and sets the camera badges.
     */
    private var cameraForeground = false
    /**
     * Adds the connected-device type to the foreground service types.
     */
    private var usbForeground = false
    /**
     * The primary probe loop; startPrimaryProbe allows only one at a time.
     */
    private var probeJob: Job? = null
    /**
     * The offline reminder loop started by enterOfflineState.
     */
    private var offlineJob: Job? = null
    /**
     * The running identity discovery window, if any.
     */
    private var discoveryJob: Job? = null
    /**
     * Wall-clock ms when identity discovery last started while on the secondary. The starting
     * value of 0 makes the first elapsed time very large.
     */
    private var lastSecondaryDiscoveryAt = 0L
    /**
     * True once the user changed audio settings. It then stops route snapshots from overwriting
     * them with microphone defaults. It is persisted.
     */
    private var audioProcessingManual = false
    /**
     * True once the user picked an audio route by hand. It is persisted and passed to
     * AudioDeviceManager on start.
     */
    private var audioRouteManual = false
    /**
     * True only after startForeground succeeded. updateNotification does nothing while this is
     * false.
     */
    private var foreground = false

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Builds components in dependency order: the stores, then the audio engine, signaling, RTC on
     * top of both, and video on top of RTC. After that it starts the long-lived collectors. All of
     * them run in the service scope until onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        publications = PublicationStore(this)
        audioEngine = AudioEngine(this)
        // Pushes microphone levels straight into runtime state for the VU meter.
        audioEngine.onMicLevel = IntercomRuntime::setMicVuLevel
        signaling = SignalingClient(scope, SignalingListener())
        rtc = RtcClient(scope, signaling, audioEngine, VolumeForwarder(this))
        video = VideoSession(AndroidVideoEnvironment(this, audioEngine, CameraForegroundForwarder(this), UsbForegroundForwarder(this)), rtc, scope)
        // Restores the saved publish settings before any collector reacts to video state.
        video.update { copy(publishSettings = store.loadVideoPublishSettings()) }
        // Mirrors every video state change into AppState.video.
        scope.launch { video.state.collect { video -> IntercomRuntime.update { it.copy(video = video) } } }
        // Video follows three things: the listened channels minus the auto-off ones, the remote
        // talkers per channel, and whether the user is talking. distinctUntilChanged calls follow
        // only when one of the three changes.
        scope.launch {
            IntercomRuntime.state
                .map { Triple(autoVideoChannels(it.listeningChannels, it.videoAutoOffChannels), it.remoteTalkersByChannel, it.activeTalkChannels.isNotEmpty()) }
                .distinctUntilChanged()
                .collect { (auto, talkers, talking) -> video.follow(auto, talkers, talking) }
        }
        // The video goes out on the effective TX channels, which follow the talk selection in FOLLOW_TALK.
        scope.launch {
            // Only the mode and channel pair is compared. updateTxSelection is handed the full
            // state current at that moment.
            IntercomRuntime.state.map { it.videoTxRoutingMode to it.effectiveVideoTxChannels }.distinctUntilChanged()
                .collect { video.updateTxSelection(IntercomRuntime.state.value) }
        }
        // Audio focus changes reach onAudioFocusAvailabilityChanged through a forwarder built on
        // this service.
        audioFocus = AudioFocusController(this, AudioFocusForwarder(this))
        // Route snapshots from the device manager reach onAudioRouteSnapshot through a forwarder.
        audioDevices = AudioDeviceManager(this, AudioRouteSnapshotForwarder(this))
        power = PowerReliabilityManager(this)
        signals = ConnectionSignalPlayer(this)
        torchController = TorchController(this)
        buzzer = BuzzerPlayer(this)
        // RTP statistics are read from rtc, and each sample is passed to a forwarder built on this
        // service.
        rtpStats = RtpStatsCollector(scope, RtcClientRtpStatsSource(rtc), onSample = RtpFlowSampleForwarder(this))
        // Built last because its reconnect callback needs signaling, rtc and the other fields set
        // above. The active transport it reports is mirrored into state for the LAN checks.
        connections = ConnectionManager(
            this,
            scope,
            reconnect = { reason -> connectSignaling(reason) },
            onDefaultNetworkChanged = HandleDefaultNetworkChangedFunction(this),
            onActiveTransportChanged = { transport -> IntercomRuntime.update { it.copy(activeNetworkTransport = transport) } },
        )
        // UI commands are collected for the whole service lifetime; each one goes to a collector
        // built on this service.
        scope.launch { IntercomRuntime.commands.collect(IntercomCommandCollector(this@IntercomService)) }
        scope.launch {
            CommunicationFocusMap(IntercomRuntime.state)
                .collect(CommunicationFocusCollector(this@IntercomService))
        }
        scope.launch { TalentLightMap(IntercomRuntime.state).collect(TalentLightCollector(this@IntercomService)) }
        // Only distinct values of the remote-status flow are collected, so the notification is
        // rebuilt only on a real change.
        scope.launch { RemoteStatusFlow(IntercomRuntime.state).distinctUntilChanged().collect(NotificationRefreshCollector<List<Any?>>(this@IntercomService)) }
        // This is the only consumer of incoming, so server messages are handled one at a time in
        // arrival order.
        scope.launch { for (message in incoming) handleMessage(message) }
        scope.launch { expireLiveTranscriptsLoop(this) }
        scope.launch { persistNetworkHistoryPeriodically() }
    }

    /**
     * A disconnect intent logs out and returns START_NOT_STICKY so the system does not recreate
     * the service. Any other start begins a session. A null intent means the system restarted the
     * sticky service, so it counts as SYSTEM_RESTORE; any other intent counts as USER_REQUEST. The
     * role extra is parsed with valueOf, which throws on a name that is not an EndpointRole.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            scope.launch { handleCommand(IntercomCommand.Logout) }
            return START_NOT_STICKY
        }
        val origin = if (intent == null) SessionStartOrigin.SYSTEM_RESTORE else SessionStartOrigin.USER_REQUEST
        val role = intent?.getStringExtra(EXTRA_AUTHENTICATED_ROLE)?.let(EndpointRole::valueOf)
        startSession(origin, role)
        // Sticky, so the system may restart the service with a null intent, which leads to the
        // SYSTEM_RESTORE path.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so that callbacks still queued in the scope return early.
        active = false
        connections.stop()
        signaling.close("service destroyed")
        rtpStats.stop()
        audioDevices.stop()
        power.release()
        signals.release()
        torchController.release()
        tts?.shutdown()
        buzzer.release()
        scope.launch(Dispatchers.Default) { closeVideoAndRtc() }
        // Cancelling the scope ends all collectors and loops started in onCreate.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Asks SessionRecovery what to do from the stored session, the saved latch, the remote latch
     * ownership and the Android suspension flag. A null decision means no session, so the service
     * stops. REQUIRE_USER_RESUME posts the resume notification and stays out of the foreground.
     * START enters the foreground, loads the saved state into the runtime and connects.
     */
    private fun startSession(origin: SessionStartOrigin, authenticatedRole: EndpointRole?) {
        val stored = store.loadSession()
        val saved = store.loadIntercomState()
        val outcome = SessionRecovery.start(
            origin,
            Build.VERSION.SDK_INT,
            IntercomRuntime.activityVisible,
            PersistedSessionIntent(stored != null, saved.latch, publications.remoteLatchOwned, store.microphoneSuspendedByAndroid),
        )
        // The recovery result is written back before acting on the decision, so a suspension mark
        // or a cleared remote ownership is kept even when the start ends here.
        store.microphoneSuspendedByAndroid = outcome.intentAfter.suspendedByAndroid
        publications.remoteLatchOwned = outcome.intentAfter.remoteLatchOwned
        when (outcome.decision) {
            null -> {
                stopSelf()
                return
            }
            SessionStartDecision.REQUIRE_USER_RESUME -> {
                showResumeNotification()
                return
            }
            SessionStartDecision.START -> Unit
        }
        // On failure, enterForeground has already called stopSelf.
        if (!enterForeground()) return
        // Once the session runs, any earlier resume notification is no longer needed.
        getSystemService(NotificationManager::class.java).cancel(RESUME_NOTIFICATION_ID)
        session = stored
        audioProcessingManual = saved.audioProcessingManual
        audioRouteManual = saved.audioRouteManual
        // stored cannot be null here: a null session gives sessionActive false, which returns a
        // null decision and stops above. The start policy picks the role and preference from the
        // saved preference, whether a secondary exists, and the endpoint that accepted the login.
        val start = EndpointSessionPolicy.start(saved.endpointPreference, stored!!.effectiveSecondaryServer != null, authenticatedRole)
        // The policy is reset on every start, so the role comes only from this start decision.
        endpointPolicy.reset()
        if (start.role == EndpointRole.SECONDARY) endpointPolicy.preferSecondary()
        // A latch an admin forced is not restored. For example, a saved latch of true with
        // remoteLatchOwned true gives false here.
        val latch = outcome.effectiveLatch
        // Shows CONNECTING with the saved selections. Active talk starts as the selected talk
        // channels only when the effective latch is on.
        IntercomRuntime.update {
            it.copy(
                loggedIn = true,
                serviceRunning = true,
                username = stored.username,
                server = stored.server,
                hasSecondaryServer = stored.effectiveSecondaryServer != null,
                activeEndpointRole = start.role,
                endpointPreference = start.preference,
                selectedTalkChannels = saved.selectedTalk,
                listeningChannels = saved.listening,
                videoAutoOffChannels = saved.videoAutoOff,
                videoTxRoutingMode = saved.videoTxRoutingMode,
                selectedVideoTxChannelIds = saved.selectedVideoTxChannelIds,
                latchGlobal = latch,
                activeTalkChannels = if (latch) saved.selectedTalk else emptySet(),
                keepScreenAwake = saved.keepAwake,
                offlineBeepEnabled = saved.offlineBeepEnabled,
                channelVolumes = saved.channelVolumes,
                userVolumes = saved.userVolumes,
                audioSettings = saved.audio,
                audioInputSource = saved.audioInputSource,
                termsAccepted = publications.termsAccepted,
                remoteMicrophoneAllowed = publications.remoteAllowed(camera = false),
                remoteCameraAllowed = publications.remoteAllowed(camera = true),
                connectionStatus = ConnectionStatus.CONNECTING,
            )
        }
        // The message is shown only when Android had blocked the earlier start; it says whether
        // the latch came back.
        if (outcome.resumedAfterSuspension) {
            message(if (latch) R.string.msg_session_resumed_latch else R.string.msg_session_resumed)
        }
        // Components start once per active period. A second onStartCommand while running only
        // reconnects.
        if (!active) {
            active = true
            power.acquire()
            audioDevices.start(saved.routeId, saved.routeKey, saved.routeLabel, saved.routeType, saved.audioRouteManual)
            connections.start()
            rtpStats.start()
        }
        connectSignaling("session start")
    }

    /**
     * From Android Q on, the foreground service types are passed with the call. Every failure
     * stops the service and returns false. Only a start denied in the background also posts the
     * resume notification. The exception is matched by class name because
     * ForegroundServiceStartNotAllowedException exists only from Android S on.
     */
    private fun enterForeground(): Boolean = try {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, foregroundTypes())
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
        true
    } catch (error: Exception) {
        val backgroundDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            error.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException"
        val failure = SessionStartPolicy.classifyForegroundStartFailure(error, backgroundDenied)
        AjaLog.w("ERROR", "foreground start $failure", error)
        if (failure == ForegroundStartFailure.BACKGROUND_START_DENIED) showResumeNotification()
        stopSelf()
        false
    }

    /**
     * The microphone type is always set, and camera and connected-device are added by their flags.
     * For example, camera on and USB off gives MICROPHONE or CAMERA.
     */
    private fun foregroundTypes(): Int {
        var types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (cameraForeground) types = types or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (usbForeground) types = types or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        return types
    }

    /** The endpoint for the current role: the primary, or the effective secondary. */
    private fun currentServer(): ServerConfig? {
        val current = session ?: return null
        // In the secondary role without an effective secondary, the primary server is used.
        return if (endpointPolicy.role == EndpointRole.SECONDARY) current.effectiveSecondaryServer ?: current.server else current.server
    }

    /**
     * Bumps the generation, shows CONNECTING or RECONNECTING, and asks the endpoint for the
     * profile with the session token. A 401 or 403 goes to onAuthRejected. Any other failure
     * counts as a lost connection for this generation. A result that arrives after the generation
     * has moved on is dropped. Otherwise the profile is applied and the socket is replaced.
     */
    private fun connectSignaling(reason: String) {
        val current = session ?: return
        val server = currentServer() ?: return
        // Returns silently when there is no session or server, or when the service is not active.
        if (!active) return
        // Callbacks compare against this value. Any later connect, logout or reconnect makes it
        // stale.
        val connection = generation.incrementAndGet()
        AjaLog.event("LIFECYCLE", "CONNECT", "reason=${reason.take(96)} role=${endpointPolicy.role}")
        // The first attempt of a session stays CONNECTING; later ones show RECONNECTING.
        IntercomRuntime.update {
            it.copy(
                activeEndpointRole = endpointPolicy.role,
                activeEndpointKind = server.kind,
                connectionStatus = if (it.connectionStatus == ConnectionStatus.CONNECTING) ConnectionStatus.CONNECTING else ConnectionStatus.RECONNECTING,
                connectionDetail = server.host,
            )
        }
        // Refreshes the notification to show the connecting host.
        updateNotification()
        scope.launch {
            val me = try {
                auth.me(server, current.token)
            } catch (error: AuthHttpException) {
                // This path returns before the generation check. onAuthRejected decides between
                // logout and fallback.
                if (error.statusCode == 401 || error.statusCode == 403) {
                    onAuthRejected(server)
                    return@launch
                }
                null
            } catch (error: Exception) {
                AjaLog.w("ERROR", "me", error)
                null
            }
            // A newer connect or a logout happened while the profile request was in flight, so
            // this result is discarded.
            if (connection != generation.get()) return@launch
            if (me == null) {
                onConnectionLost("me failed", connection)
                return@launch
            }
            selfUserId = me.userId
            remoteAccess = me.remoteAccess
            // The cached presets and revision are used only if they belong to the same user.
            val pttxCache = store.loadPttxCache()?.takeIf { it.userId == me.userId }
            // The profile's revision wins, and the cache's revision is the fallback.
            pttxRevision = me.pttxRevision ?: pttxCache?.serverRevision
            // The session is saved only when withRemoteAccess returned a different object. The
            // primary server id from the profile is attached only when the session has none yet.
            session = session?.withRemoteAccess(me.remoteAccess)?.also { updated ->
                if (updated !== current) store.saveSession(updated)
                me.primaryServerId?.let { id -> if (updated.serverId == null) store.attachServerId(id) }
            }
            // Selections are narrowed to the channels the profile grants, keeping their order. For
            // example, listening {A, B} with listen allowed only on A becomes {A}.
            IntercomRuntime.update {
                it.copy(
                    username = me.username,
                    role = me.role,
                    canSendPtxt = me.canSendPtxt,
                    pttxPresets = me.pttxPresets ?: pttxCache?.presets ?: defaultPttxPresets(),
                    canUseCamera = me.canUseCamera,
                    permissions = me.permissions,
                    channels = me.channels,
                    userConfig = me.userConfig,
                    federationState = me.federationState,
                    listeningChannels = it.listeningChannels.filterTo(linkedSetOf()) { ch -> me.permissions[ch]?.listen == true },
                    selectedTalkChannels = it.selectedTalkChannels.filterTo(linkedSetOf()) { ch -> me.permissions[ch]?.talk == true },
                    activeTalkChannels = it.activeTalkChannels.filterTo(linkedSetOf()) { ch -> me.permissions[ch]?.talk == true },
                )
            }
            // The media of the old server session go with it; the new one sets them up afresh. The old
            // socket is closed first, so RTC calls still waiting on it fail at once and free the RTC lock.
            signaling.close("replace")
            // runCatching keeps a failed reset from stopping the connect.
            runCatching { rtc.resetAfterSignalingReconnect() }
            signaling.connect(server, current.token)
        }
    }

    /**
     * Works out which role issued the token (the secondary for the AJA_CLOUD issuer kind,
     * otherwise the primary) and which role was tried. A tried server equal to the session's
     * primary counts as the primary. CLEAR_SESSION logs out with the expiry message. Any other
     * action keeps the session and schedules an immediate reconnect, which the policy can steer to
     * the other endpoint.
     */
    private fun onAuthRejected(server: ServerConfig) {
        val issuer = if (session?.tokenIssuerKind == EndpointKind.AJA_CLOUD) EndpointRole.SECONDARY else EndpointRole.PRIMARY
        val attempted = if (server == session?.server) EndpointRole.PRIMARY else EndpointRole.SECONDARY
        when (endpointPolicy.onAuthRejected(attempted, issuer)) {
            AuthRejectionAction.CLEAR_SESSION -> {
                message(R.string.login_session_expired)
                scope.launch { logout() }
            }
            else -> {
                message(R.string.msg_secondary_auth_fallback)
                connections.schedule("auth rejected", immediate = true)
            }
        }
    }

    /**
     * Each callback reads the generation when it is called and then moves the work into the
     * service scope, so the handlers can compare it against newer connects.
     */
    private inner class SignalingListener : SignalingClient.Listener {
        override fun onOpen() {
            val connection = generation.get()
            scope.launch { onOpenRestore(connection) }
        }

        override fun onMessage(message: JSONObject) {
            // When the 256-message buffer is full, a reconnect is started instead of blocking the
            // socket thread.
            if (incoming.trySend(message).isFailure) scope.launch { onMessageOverflowReconnect() }
        }

        override fun onClosed(reason: String) {
            val connection = generation.get()
            scope.launch { onConnectionLost(reason, connection) }
        }

        override fun onError(error: Throwable) = Unit

        /**
         * Each RTT is recorded in the network history and shown as the current ping.
         */
        override fun onPing(rttMs: Long) {
            NetworkHistoryStore.recordPing(rttMs)
            IntercomRuntime.update { it.copy(pingMs = rttMs) }
        }
    }

    /**
     * Ignored when the service is inactive or the callback belongs to an older connection. If the
     * policy switched endpoint, the failure streak resets; otherwise it grows by one. After the
     * reconnect handling, a secondary role starts a delayed primary probe, which does nothing if
     * one is already running.
     */
    private suspend fun onConnectionLost(reason: String, connection: Long) {
        if (!active || connection != generation.get()) return
        val endpointChanged = endpointPolicy.onConnectFailure(isAuthError = false)
        if (endpointChanged) primaryFailureStreak.set(0) else primaryFailureStreak.incrementAndGet()
        onClosedReconnect(reason, endpointChanged)
        if (endpointPolicy.role == EndpointRole.SECONDARY) startPrimaryProbe(immediate = false)
    }

    /**
     * The generation is the one captured when the socket opened. Order matters: status and offline
     * sounds first, then RTC start, input device, listen channels, talk and video, so talk is
     * applied on a started RTC. An RTC failure sets ERROR with its message, but the notification
     * update and the PTTX flush still run. On the secondary, a probe starts at once.
     */
    internal suspend fun restoreAfterOpen(generation: Long) {
        if (generation != this.generation.get() || !active) return
        // Tells the connection manager that the connection succeeded, then the policy.
        connections.connected()
        endpointPolicy.onConnectSuccess()
        // Stops the offline reminders.
        offlineJob?.cancel()
        // Read before the update below clears the flag, so the online sound plays only after a
        // real offline period.
        val wasOffline = IntercomRuntime.state.value.offlineIndicationActive
        IntercomRuntime.update {
            it.copy(
                connectionStatus = ConnectionStatus.SIGNALING_CONNECTED,
                connectionDetail = currentServer()?.host.orEmpty(),
                offlineIndicationActive = false,
                activeEndpointRole = endpointPolicy.role,
            )
        }
        if (wasOffline) {
            signals.onConnected()
            signals.playOnline()
        }
        NetworkHistoryStore.recordConnection(true)
        val state = IntercomRuntime.state.value
        try {
            rtc.start(state.audioSettings)
            applyInputSource(state.audioInputSource)
            // The server may accept fewer channels than asked. The accepted set replaces the
            // wanted one.
            val listening = rtc.setListenChannels(state.listeningChannels)
            IntercomRuntime.update { it.copy(listeningChannels = listening, connectionStatus = ConnectionStatus.WEBRTC_CONNECTED) }
            applyTalk()
            video.restore()
        } catch (error: Exception) {
            AjaLog.w("ERROR", "rtc start", error)
            IntercomRuntime.update { it.copy(connectionStatus = ConnectionStatus.ERROR, connectionDetail = error.message.orEmpty()) }
        }
        updateNotification()
        flushPendingPttx()
        if (endpointPolicy.role == EndpointRole.SECONDARY) startPrimaryProbe(immediate = true)
    }

    /**
     * Always marks the session offline and clears remote talkers, audio activity and presence. The
     * history entry, the disconnect sound and the reminder loop run only on the online-to-offline
     * edge, so repeated calls do not restart reminders.
     */
    internal fun enterOfflineState() {
        val wasOnline = !IntercomRuntime.state.value.offlineIndicationActive
        IntercomRuntime.update {
            it.copy(
                connectionStatus = ConnectionStatus.RECONNECTING,
                // The reason stays in the log; the screen shows its own text for a lost connection.
                connectionDetail = "",
                offlineIndicationActive = true,
                pingMs = null,
                remoteTalkersByChannel = emptyMap(),
                audioActiveByChannel = emptyMap(),
                audioActiveAdminByChannel = emptyMap(),
                ownAudioActiveChannels = emptySet(),
                presenceByChannel = emptyMap(),
            )
        }
        if (!wasOnline) return
        NetworkHistoryStore.recordConnection(false)
        signals.onDisconnected()
        offlineJob?.cancel()
        // The loop beeps only while offline beeps are enabled, but it keeps waiting either way. It
        // ends when restoreAfterOpen clears the flag or cancels the job.
        offlineJob = scope.launch {
            var played = 0
            while (isActive && IntercomRuntime.state.value.offlineIndicationActive) {
                if (IntercomRuntime.state.value.offlineBeepEnabled) signals.playOffline()
                delay(offlineSignalIntervalMs(played++))
            }
        }
    }

    /**
     * A full reconnect means a new signaling generation, which restarts RTC from scratch.
     */
    internal fun performFullRtpReconnect(reason: String) {
        AjaLog.event("LIFECYCLE", "RTP_RECONNECT", reason)
        connections.schedule(reason, immediate = true)
    }

    /**
     * Operational here means only that the signaling socket is open.
     */
    internal fun sessionOperationalNow(): Boolean = signaling.isOpen()

    private fun startPrimaryProbe(immediate: Boolean) {
        // Only one probe loop runs at a time; a call made while one is running does nothing.
        if (probeJob?.isActive == true) return
        probeJob = scope.launch { PrimaryProbeLoop(immediate, this@IntercomService).run(this) }
    }

    /**
     * The candidate comes from the remote-access advert for this server id. It must differ from
     * the current primary, answer the discovery request, and, when the session knows its server
     * id, report the same id. A failed discovery request returns false. On success, the session
     * moves to the candidate as its new primary.
     */
    internal suspend fun tryAdvertisedLan(): Boolean {
        val current = session ?: return false
        val candidate = LanReturnPolicy.advertisedLan(remoteAccess, current.serverId) ?: return false
        if (!LanReturnPolicy.differsFromPrimary(candidate, current.server)) return false
        val info = runCatching { auth.discoveryInfo(candidate) }.getOrNull() ?: return false
        if (current.serverId != null && info.serverId != current.serverId) return false
        switchPrimary(current.copy(server = candidate), R.string.msg_returning_lan)
        return true
    }

    /**
     * LanReturnPolicy decides from the role, whether Wi-Fi or Ethernet is active, whether a server
     * id is known, whether a window is already running, the time since the last start and whether
     * the network just changed.
     */
    internal fun maybeDiscoverWhileSecondary(networkChanged: Boolean) {
        val serverId = session?.serverId
        val transport = IntercomRuntime.state.value.activeNetworkTransport
        val now = System.currentTimeMillis()
        if (!LanReturnPolicy.shouldDiscoverWhileSecondary(
                onSecondary = endpointPolicy.role == EndpointRole.SECONDARY,
                lanTransportAvailable = transport == ActiveNetworkTransport.WIFI || transport == ActiveNetworkTransport.ETHERNET,
                hasServerId = serverId != null,
                alreadyRunning = discoveryJob?.isActive == true,
                sinceLastMs = now - lastSecondaryDiscoveryAt,
                networkChanged = networkChanged,
            )
        ) return
        // Stamped before the launch, so the next call measures from this start.
        lastSecondaryDiscoveryAt = now
        discoveryJob = scope.launch { IdentityDiscovery(LanDiscovery(this@IntercomService), this@IntercomService, serverId!!).run() }
    }

    /**
     * Returns false while no discovered server carries the target id. It returns true once one
     * does, even with no session or when the address is unchanged. The primary is switched only
     * when the found host or port differs.
     */
    internal fun handleIdentityCandidates(targetServerId: String, servers: List<DiscoveredServer>): Boolean {
        val found = servers.firstOrNull { it.serverId == targetServerId } ?: return false
        val current = session ?: return true
        val candidate = ServerConfig(found.host, found.port, EndpointKind.LOCAL_EDGE).withEdgeId(found.serverId)
        if (LanReturnPolicy.differsFromPrimary(candidate, current.server)) {
            switchPrimary(current.copy(server = candidate), R.string.msg_lan_address_updated)
        }
        return true
    }

    /**
     * Order: memory, store, UI, message, then the policy prefers the primary and an immediate
     * reconnect follows, so the next generation uses the new address.
     */
    private fun switchPrimary(updated: StoredSession, messageId: Int) {
        session = updated
        store.saveSession(updated)
        IntercomRuntime.update { it.copy(server = updated.server) }
        message(messageId)
        // The session moves to the new address, from the internet endpoint or on the LAN itself.
        endpointPolicy.preferPrimaryForRecovery()
        connections.schedule("primary address changed", immediate = true)
    }

    /**
     * Sets the failback state. It is NONE when not on the secondary or under FORCE_NET, PROBING
     * while the primary is not yet stable, and PENDING_AUDIO while the policy will not switch
     * during the current audio. Otherwise it switches back to the LAN. For example, a latch on two
     * channels gives activeLocalTx 2, latchedDesired 1 and momentaryPtt 0. pendingPtt is always 0
     * here.
     */
    internal fun evaluateFailbackReadiness() {
        // A forced internet endpoint is kept; only AUTO returns to the LAN by itself.
        if (endpointPolicy.role != EndpointRole.SECONDARY || IntercomRuntime.state.value.endpointPreference == EndpointPreference.FORCE_NET) {
            IntercomRuntime.update { it.copy(failbackState = FailbackState.NONE) }
            return
        }
        val state = IntercomRuntime.state.value
        val busy = FailbackAudioSnapshot(
            activeLocalTx = state.activeTalkChannels.size,
            activeRemoteRx = state.remoteTalkersByChannel.values.count { it.isNotEmpty() },
            pendingPtt = 0,
            momentaryPtt = if (state.activeTalkChannels.isNotEmpty() && !state.latchGlobal) 1 else 0,
            latchedDesired = if (state.latchGlobal) 1 else 0,
        ).isActuallyBusy()
        if (!endpointPolicy.isPrimaryStableEnoughForFailback()) {
            IntercomRuntime.update { it.copy(failbackState = FailbackState.PROBING) }
            return
        }
        if (!endpointPolicy.shouldFailback(busy)) {
            IntercomRuntime.update { it.copy(failbackState = FailbackState.PENDING_AUDIO) }
            return
        }
        endpointPolicy.onFailbackPerformed()
        IntercomRuntime.update { it.copy(failbackState = FailbackState.NONE) }
        message(R.string.msg_returning_lan)
        connections.schedule("failback to LAN", immediate = true)
    }

    /**
     * Maps the recovery planner's decision to an action for the connection manager. The preferred
     * role is set before RECONNECT_NOW is returned, so the reconnect the caller performs already
     * targets it. PROBE_LAN_WHILE_CONNECTED keeps the connection and starts identity discovery as
     * a network change.
     */
    internal fun handleDefaultNetworkChanged(reason: String): DefaultNetworkChangeAction {
        val state = IntercomRuntime.state.value
        val transport = state.activeNetworkTransport
        val decision = EndpointRecoveryPlanner.plan(
            lanRouteAvailable = transport == ActiveNetworkTransport.WIFI || transport == ActiveNetworkTransport.ETHERNET,
            activeRole = endpointPolicy.role,
            sessionOperational = sessionOperationalNow(),
            connecting = state.connectionStatus == ConnectionStatus.CONNECTING || state.connectionStatus == ConnectionStatus.RECONNECTING,
        )
        AjaLog.event("NETWORK", "RECOVERY_PLAN", "$decision $reason")
        return when (decision) {
            EndpointRecoveryDecision.KEEP_CURRENT -> DefaultNetworkChangeAction.KEEP_CURRENT_AND_PROBE
            EndpointRecoveryDecision.PROBE_LAN_WHILE_CONNECTED -> {
                maybeDiscoverWhileSecondary(true)
                DefaultNetworkChangeAction.KEEP_CURRENT_AND_PROBE
            }
            EndpointRecoveryDecision.RECONNECT_LAN -> {
                endpointPolicy.preferPrimaryForRecovery()
                DefaultNetworkChangeAction.RECONNECT_NOW
            }
            EndpointRecoveryDecision.RECONNECT_INTERNET -> {
                endpointPolicy.preferSecondary()
                DefaultNetworkChangeAction.RECONNECT_NOW
            }
        }
    }

    /**
     * Route details in any message update the route fields. Known types are then handled, and
     * every message except FORCE_LOGOUT is also offered to video (for video session types) and to
     * RTC. When RTC reports that it handled the message, volumes are refreshed.
     */
    private suspend fun handleMessage(message: JSONObject) {
        ConnectionRoute.fromMessage(message)?.let { route ->
            IntercomRuntime.update {
                it.copy(serverConnectionPath = route.path, serverRouteReason = route.reason, serverRouteLogicalHost = route.logicalHost)
            }
        }
        when (message.optString("type")) {
            "CHANNEL_NAMES_UPDATE" -> {
                // A missing name object gives an empty map, which clears all channel names.
                val names = message.optJSONObject("channelNames") ?: JSONObject()
                IntercomRuntime.update { state -> state.copy(channelNames = names.keys().asSequence().associateWith { names.optString(it) }) }
            }
            "PRESENCE_UPDATE" -> applyPresence(message.optJSONObject("channels") ?: JSONObject())
            "PTTX_MESSAGE" -> parsePttxMessagePayload(message)?.let(::receivePttx)
            "BUZZER" -> onBuzzer(message.optString("id"), message.optString("level"))
            "FORCE_PTT" -> applyRemoteLatch(message.optBoolean("on"))
            TallyState.MSG_SNAPSHOT, TallyState.MSG_UPDATE -> {
                val type = message.optString("type")
                // An unknown tally state falls back to OFF.
                val tally = TallyState.fromMessage(type, message.optString("state")) ?: TallyState.OFF
                IntercomRuntime.update { it.copy(tallyState = tally, talentLight = TallyState.talentLightFromMessage(type, message.opt("talentLight"))) }
            }
            "TRANSCRIPT_PHRASE" -> IntercomRuntime.update {
                it.copy(liveTranscripts = reduceLiveTranscripts(it.liveTranscripts, message, System.currentTimeMillis()))
            }
            "PROCESSING_STATE" -> {
                // The stored consent for this user and server is checked against the scope the
                // server asks for. A migrated scope is saved, and talk is re-applied because
                // acknowledgment gates transmission.
                val processing = ProcessingState.parse(message)
                val subject = processingSubject()
                val decision = ProcessingConsentPolicy.decide(
                    processing.consentScope,
                    publications.processingScope(subject),
                    publications.shouldMigrateLegacyProcessingConsent(),
                )
                decision.migratedScope?.let { publications.setProcessingScope(subject, it) }
                IntercomRuntime.update {
                    it.copy(processing = processing, processingStateReceived = true, processingAcknowledged = decision.acknowledged)
                }
                applyTalk()
            }
            "FORCE_LOGOUT" -> {
                message(R.string.login_session_expired)
                // Returns so that neither video nor RTC sees the message after logout.
                logout()
                return
            }
        }
        if (isVideoSessionMessage(message.optString("type"))) video.handleMessage(message, IntercomRuntime.state.value)
        if (rtc.handleMessage(message)) rtc.refreshVolumes()
    }

    /**
     * Builds presence, remote talkers and admin talkers per channel. The own user is never counted
     * as a talker, users in each channel are sorted by username, and channels without talkers are
     * left out of the talker maps. Audio activity is limited to channels being listened to. For
     * example, with A listened and B not, talkers in both give audioActiveByChannel for A only.
     */
    private fun applyPresence(channels: JSONObject) {
        val self = selfUserId
        val presence = mutableMapOf<String, List<PresenceUser>>()
        val talkers = mutableMapOf<String, Set<String>>()
        val adminTalkers = mutableMapOf<String, Set<String>>()
        for (channel in channels.keys()) {
            val users = channels.optJSONArray(channel) ?: continue
            val list = mutableListOf<PresenceUser>()
            var admins: Set<String> = emptySet()
            val talking = linkedSetOf<String>()
            // Entries that are not JSON objects are skipped.
            for (i in 0 until users.length()) {
                val user = users.optJSONObject(i) ?: continue
                val userId = user.optString("userId")
                val isTalking = user.optBoolean("talking")
                list += PresenceUser(userId, user.optString("username"), isTalking)
                if (isTalking && userId != self) {
                    talking += userId
                    admins = AdminPriority.reduceAdminTalkers(admins, userId, true, user.optString("role") == "admin")
                }
            }
            presence[channel] = list.sortedWith(UsernameComparator())
            if (talking.isNotEmpty()) talkers[channel] = talking
            if (admins.isNotEmpty()) adminTalkers[channel] = admins
        }
        IntercomRuntime.update {
            it.copy(
                presenceByChannel = presence,
                remoteTalkersByChannel = talkers,
                audioActiveByChannel = talkers.filterKeys { ch -> ch in it.listeningChannels },
                audioActiveAdminByChannel = adminTalkers,
            )
        }
    }

    /**
     * Any exception is logged and shown as a generic error, so the command collector keeps
     * running.
     */
    internal suspend fun handleCommand(command: IntercomCommand) {
        try {
            executeCommand(command)
        } catch (error: Exception) {
            AjaLog.w("ERROR", "command ${command.javaClass.simpleName}", error)
            message(R.string.msg_generic_error)
        }
    }

    private suspend fun executeCommand(command: IntercomCommand) {
        // The permission and lock checks use this snapshot. The updates below read the latest
        // state inside their lambdas.
        val state = IntercomRuntime.state.value
        when (command) {
            is IntercomCommand.ToggleTalkSelection -> {
                val channel = command.channelId
                when {
                    state.permissions[channel]?.talk != true -> message(R.string.msg_no_t_permission)
                    state.userConfig.talkSelectionLocked -> message(R.string.msg_talk_admin)
                    else -> {
                        // When latched, active talk follows the new selection at once.
                        val selected = state.selectedTalkChannels.toggle(channel)
                        IntercomRuntime.update { it.copy(selectedTalkChannels = selected, activeTalkChannels = if (it.latchGlobal) selected else it.activeTalkChannels) }
                        persist()
                        applyTalk()
                    }
                }
            }
            is IntercomCommand.SetListen -> {
                val channel = command.channelId
                when {
                    // Only enabling listen needs permission. Disabling is refused only by the
                    // admin lock.
                    command.enabled && state.permissions[channel]?.listen != true -> message(R.string.msg_no_l_permission)
                    state.userConfig.listenSelectionLocked -> message(R.string.msg_listen_admin)
                    else -> {
                        val wanted = if (command.enabled) state.listeningChannels + channel else state.listeningChannels - channel
                        IntercomRuntime.update { it.copy(listeningChannels = wanted) }
                        // When connected, the server's accepted set replaces the wanted one.
                        // Offline, the wanted set is kept and sent by restoreAfterOpen.
                        if (signaling.isOpen()) {
                            val accepted = rtc.setListenChannels(wanted)
                            IntercomRuntime.update { it.copy(listeningChannels = accepted) }
                        }
                        persist()
                    }
                }
            }
            is IntercomCommand.SetLatch -> {
                // Any latch change by the user clears remote ownership, so the latch is restored
                // after a restart.
                publications.remoteLatchOwned = false
                when {
                    // Turning the latch off is always allowed. Turning it on needs at least one
                    // selected talk channel.
                    command.enabled && state.selectedTalkChannels.isEmpty() -> message(R.string.msg_latch_no_talk)
                    else -> {
                        IntercomRuntime.update {
                            it.copy(latchGlobal = command.enabled, activeTalkChannels = if (command.enabled) it.selectedTalkChannels else emptySet())
                        }
                        persist()
                        applyTalk()
                        // The message tells whether the latch is live now or will apply once
                        // connected.
                        if (command.enabled) message(if (signaling.isOpen()) R.string.msg_latch_enabled else R.string.msg_latch_offline)
                    }
                }
            }
            IntercomCommand.MomentaryTalkStart -> {
                if (state.selectedTalkChannels.isEmpty()) {
                    message(R.string.msg_select_talk)
                } else {
                    // Momentary talk puts every selected talk channel on air and is not persisted.
                    IntercomRuntime.update { it.copy(activeTalkChannels = it.selectedTalkChannels) }
                    applyTalk()
                }
            }
            IntercomCommand.MomentaryTalkStop -> stopTemporaryTalk()
            is IntercomCommand.SoloTalkStart -> {
                val channel = command.channelId
                when {
                    state.permissions[channel]?.talk != true -> message(R.string.msg_solo_permission)
                    state.userConfig.talkSelectionLocked -> message(R.string.msg_solo_admin)
                    else -> {
                        // Solo talk puts only this channel on air, whatever the selection.
                        IntercomRuntime.update { it.copy(activeTalkChannels = setOf(channel)) }
                        applyTalk()
                    }
                }
            }
            IntercomCommand.SoloTalkStop -> stopTemporaryTalk()
            is IntercomCommand.SetChannelVolume -> setVolumes { it.copy(channelVolumes = it.channelVolumes + (command.channelId to VolumeLimits.clamp(command.volume))) }
            is IntercomCommand.SetUserVolume -> setVolumes { it.copy(userVolumes = it.userVolumes + (command.userId to VolumeLimits.clamp(command.volume))) }
            IntercomCommand.ResetAllVolumes -> setVolumes { it.copy(channelVolumes = emptyMap(), userVolumes = emptyMap()) }
            is IntercomCommand.SetOfflineBeep -> {
                IntercomRuntime.update { it.copy(offlineBeepEnabled = command.enabled) }
                persist()
            }
            is IntercomCommand.SetKeepScreenAwake -> {
                IntercomRuntime.update { it.copy(keepScreenAwake = command.enabled) }
                persist()
            }
            is IntercomCommand.SelectAudioRoute -> {
                // The route is marked as manual only when the device manager accepted the
                // selection.
                if (audioDevices.select(command.routeId)) {
                    audioRouteManual = true
                    persist()
                    message(R.string.msg_device_audio_selected)
                } else {
                    message(R.string.msg_audio_switch_failed)
                }
            }
            is IntercomCommand.SelectAudioInputSource -> {
                IntercomRuntime.update { it.copy(audioInputSource = command.source) }
                persist()
                // The choice is saved even when no device is present. For USB, the message tells
                // whether it applied or is waiting for the device.
                val applied = applyInputSource(command.source)
                if (command.source == AudioInputSource.USB_HDMI) message(if (applied) R.string.msg_usb_audio_selected else R.string.msg_usb_audio_waiting)
            }
            is IntercomCommand.UpdateAudioSettings -> {
                IntercomRuntime.update { it.copy(audioSettings = command.settings) }
                audioProcessingManual = true
                persist()
                // Offline, the settings are only saved and rtc.start picks them up from state.
                // Online, a true result from applyAudioSettings forces a full reconnect.
                if (signaling.isOpen() && rtc.applyAudioSettings(command.settings)) performFullRtpReconnect("audio processing changed")
            }
            IntercomCommand.RetryNow -> connections.schedule("retry", immediate = true)
            IntercomCommand.ScanLan -> {
                IntercomRuntime.update { it.copy(lanRescan = LanRescanState.Scanning) }
                scope.launch { scanLanSession(LanDiscovery(this@IntercomService)) }
            }
            is IntercomCommand.UseDiscoveredLan -> {
                val current = session ?: return
                val server = ServerConfig(command.host, command.port, EndpointKind.LOCAL_EDGE).withEdgeId(command.serverId)
                IntercomRuntime.update { it.copy(lanRescan = LanRescanState.Idle) }
                // Keeps the session's server id if it has one; otherwise it adopts the discovered
                // id.
                switchPrimary(current.copy(server = server, serverId = current.serverId ?: command.serverId), R.string.msg_lan_address_updated)
            }
            is IntercomCommand.SetEndpointPreference -> {
                val preference = command.preference
                // Refused before any state change when no internet endpoint is configured.
                if (preference == EndpointPreference.FORCE_NET && session?.effectiveSecondaryServer == null) {
                    message(R.string.msg_configure_internet)
                    return
                }
                IntercomRuntime.update { it.copy(endpointPreference = preference) }
                persist()
                // AUTO changes nothing right away. A forced preference reconnects only when the
                // policy reports a role change.
                val changed = when (preference) {
                    EndpointPreference.FORCE_LAN -> endpointPolicy.preferPrimaryForRecovery()
                    EndpointPreference.FORCE_NET -> endpointPolicy.preferSecondary()
                    EndpointPreference.AUTO -> false
                }
                if (changed) connections.schedule("endpoint preference $preference", immediate = true)
            }
            is IntercomCommand.SetSecondaryServer -> {
                val current = session ?: return
                // With the server id, as SessionStore attaches it at the next start (server_id).
                val updated = current.copy(secondaryServer = command.server?.withEdgeId(current.serverId ?: current.server.edgeId))
                // A null server removes the secondary endpoint, and hasSecondaryServer follows.
                session = updated
                store.saveSession(updated)
                IntercomRuntime.update { it.copy(hasSecondaryServer = updated.effectiveSecondaryServer != null) }
            }
            is IntercomCommand.SendBuzzer -> adminRequest(R.string.msg_buzzer_error) { server, token ->
                val result = auth.sendBuzzer(server, token, command.targetUserId, command.level, UUID.randomUUID().toString())
                // The message tells whether the target user was online to receive the buzz.
                message(if (result.delivered) R.string.msg_buzz_sent else R.string.msg_user_offline)
            }
            IntercomCommand.DismissCurrentBuzzer -> {
                // Cancels the pending expiry before stopping sound and torch, so the expiry cannot
                // act on a buzz that is already dismissed.
                buzzerExpiryJob?.cancel()
                buzzerExpiryJob = null
                activeBuzzerId = null
                buzzer.stop()
                torchController.stop()
                IntercomRuntime.update { it.copy(buzzerAlertActive = false) }
            }
            is IntercomCommand.ForceLatchOn -> adminRequest(R.string.msg_latch_error) { server, token ->
                val result = auth.forcePttOn(server, token, command.targetUserId)
                message(
                    when {
                        !result.accepted -> R.string.msg_latch_error
                        result.offline -> R.string.msg_user_offline
                        result.noTalkSelected -> R.string.msg_admin_latch_no_talk
                        else -> R.string.msg_admin_latch_on
                    },
                )
                // Runs inside adminRequest, so a failed refresh also shows the latch error
                // message.
                executeCommand(IntercomCommand.RefreshAdminOnlineUsers)
            }
            is IntercomCommand.ForceLatchOff -> adminRequest(R.string.msg_ptt_release_error) { server, token ->
                auth.forcePttOff(server, token, command.targetUserId, command.channelId)
                message(R.string.msg_admin_ptt_off)
                executeCommand(IntercomCommand.RefreshAdminOnlineUsers)
            }
            IntercomCommand.RefreshAdminOnlineUsers -> {
                // Returns without any message when there is no server or token.
                val server = currentServer() ?: return
                val users = auth.intercomOnlineUsers(server, session?.token ?: return)
                IntercomRuntime.update { it.copy(adminOnlineUsers = users.sortedWith(UsernameComparator())) }
            }
            IntercomCommand.Logout -> logout()
            is IntercomCommand.SendPttxPreset -> {
                val preset = command.preset
                val options = resolvePttxSendOptions(preset, command.overridePriority)
                sendPttx { id, channels -> buildPttxSendPayload(id, channels, "preset", preset.text, preset.id, preset.color, options.speak, options.priority) }
            }
            is IntercomCommand.SendPttxCustom -> sendPttx { id, channels -> buildPttxSendPayload(id, channels, "custom", command.text, speak = command.speak) }
            is IntercomCommand.SavePttxPresets -> {
                // The local cache is saved as pending before the request. If the request throws,
                // the cache stays pending and handleCommand shows the error.
                val presets = normalizePttxPresets(command.presets)
                IntercomRuntime.update { it.copy(pttxPresets = presets) }
                store.savePttxCache(presets, selfUserId, pttxRevision, syncPending = true)
                val server = currentServer() ?: return
                // A conflict returns the server's presets and revision, which replace ours.
                val result = auth.savePttxPresets(server, session?.token ?: return, presets, pttxRevision)
                // The server's revision and presets replace the local ones, and the cache is then
                // marked as synced.
                pttxRevision = result.revision
                IntercomRuntime.update { it.copy(pttxPresets = result.presets) }
                store.savePttxCache(result.presets, selfUserId, result.revision, syncPending = false)
            }
            IntercomCommand.DismissPttxOverlay -> IntercomRuntime.update { it.copy(pttxOverlay = null) }
            IntercomCommand.MarkPttxRead -> IntercomRuntime.update { it.copy(pttxUnread = emptyList()) }
            is IntercomCommand.SetRemoteConsent -> {
                publications.setRemoteAllowed(command.camera, command.allowed)
                IntercomRuntime.update {
                    if (command.camera) it.copy(remoteCameraAllowed = command.allowed) else it.copy(remoteMicrophoneAllowed = command.allowed)
                }
            }
            is IntercomCommand.ReportContent -> {
                val current = session ?: return
                val server = currentServer() ?: return
                // A failed report is shown as a message instead of being thrown.
                val sent = runCatching { auth.reportContent(server, current.token, command.target, command.reason) }
                message(if (sent.isSuccess) R.string.report_sent else R.string.report_failed)
            }
            is IntercomCommand.AcknowledgeProcessing -> {
                // An acknowledgment for an older processing notice is ignored.
                if (command.fingerprint != state.processing.fingerprint) return
                val subject = processingSubject()
                // Also records the terms as accepted, and re-applies talk because transmission may
                // now be allowed.
                publications.setProcessingScope(subject, ProcessingConsentPolicy.acknowledge(publications.processingScope(subject), state.processing.consentScope))
                publications.termsAccepted = true
                IntercomRuntime.update { it.copy(processingAcknowledged = true, termsAccepted = true) }
                applyTalk()
            }
            is IntercomCommand.WatchVideo -> video.watch(command.producerId)
            IntercomCommand.PinVideo -> video.pin()
            is IntercomCommand.SetMainVideo -> video.setMain(command.producerId)
            IntercomCommand.ClearMainVideo -> video.clearMain()
            is IntercomCommand.SetVideoMode -> video.setMode(command.mode)
            IntercomCommand.CloseVideoView -> video.closeView()
            is IntercomCommand.VideoPanelVisible -> video.setPanelVisible(command.visible)
            is IntercomCommand.SetVideoPublishMode -> video.setPublishMode(command.mode)
            is IntercomCommand.SetVideoPublishSettings -> {
                store.saveVideoPublishSettings(command.settings)
                video.setPublishSettings(command.settings)
            }
            IntercomCommand.SwitchCamera -> video.switchCamera()
            IntercomCommand.VideoCameraPermissionDenied -> video.cameraPermissionDenied()
            is IntercomCommand.StartVideo -> video.start(command.request, state)
            IntercomCommand.StopVideo -> video.stop()
            is IntercomCommand.RequestUsbVideoPermission -> video.requestUsbPermission(command.deviceId)
            is IntercomCommand.ToggleAutoVideo -> setVideoAutoOff(state.videoAutoOffChannels.toggle(command.channelId))
            is IntercomCommand.RestoreAutoVideo -> setVideoAutoOff(state.videoAutoOffChannels - command.channelId)
            is IntercomCommand.SetVideoTxRoutingMode -> {
                // message returns Unit, so this returns from the command after showing the lock
                // message.
                if (state.userConfig.videoTxSelectionLocked) return message(R.string.msg_setting_admin)
                IntercomRuntime.update { it.copy(videoTxRoutingMode = command.mode) }
                persist()
            }
            is IntercomCommand.ToggleVideoTxSelection -> {
                val channel = command.channelId
                when {
                    // Needs video TX permission on the channel and no admin lock.
                    state.permissions[channel]?.videoTx != true -> message(R.string.vs_no_tx_permission)
                    state.userConfig.videoTxSelectionLocked -> message(R.string.msg_setting_admin)
                    else -> {
                        val selected = state.selectedVideoTxChannelIds.toggle(channel)
                        IntercomRuntime.update { it.copy(selectedVideoTxChannelIds = selected) }
                        persist()
                    }
                }
            }
        }
    }

    /** The channels the user took out of the automatic video view; persisted. */
    private suspend fun setVideoAutoOff(autoOff: Set<String>) {
        IntercomRuntime.update { it.copy(videoAutoOffChannels = autoOff) }
        persist()
    }

    /** An admin request to the current endpoint with the session's token; a failure (e.g. 403) shows [errorId]. */
    private suspend fun adminRequest(errorId: Int, request: suspend (ServerConfig, String) -> Unit) {
        // With no server or token, nothing is sent and no message is shown.
        val server = currentServer() ?: return
        val token = session?.token ?: return
        try {
            request(server, token)
        } catch (error: Exception) {
            AjaLog.w("ERROR", "admin request", error)
            message(errorId)
        }
    }

    /** An admin's buzz: sound, torch strobe and the alert until it expires or a touch dismisses it. */
    private fun onBuzzer(id: String, level: String) {
        // The emergency level plays the emergency sound and blinks the torch for 4.5 s instead of
        // 2 s. A new buzz cancels the previous expiry, so the latest buzz replaces it.
        val emergency = level == BuzzerGesture.LEVEL_EMERGENCY
        buzzerExpiryJob?.cancel()
        activeBuzzerId = id
        IntercomRuntime.update { it.copy(buzzerPulse = BuzzerPulse(level, id), buzzerAlertActive = true) }
        if (emergency) buzzer.playEmergency() else buzzer.playBuzz()
        torchController.blink(scope, if (emergency) 4_500L else 2_000L)
        // The expiry job is given this buzz's id and whether it is an emergency.
        buzzerExpiryJob = scope.launch { handleBuzzerExpiry(id, emergency) }
    }

    /** An admin locks the mic on (with the selected talk channels; the latch is then remote-owned) or releases it. */
    private suspend fun applyRemoteLatch(on: Boolean) {
        // Turning the latch on uses the current talk selection; turning it off clears active talk.
        // Marking the latch as remote-owned keeps SessionRecovery from restoring it after a
        // restart.
        val selected = IntercomRuntime.state.value.selectedTalkChannels
        if (on && selected.isEmpty()) {
            message(R.string.msg_latch_no_talk)
            return
        }
        publications.remoteLatchOwned = on
        IntercomRuntime.update { it.copy(latchGlobal = on, activeTalkChannels = if (on) selected else emptySet()) }
        persist()
        applyTalk()
        message(if (on) R.string.msg_latch_enabled else R.string.msg_ptt_released)
    }

    /** Whose processing consent is stored: the signed-in user on this server. */
    private fun processingSubject(): String = "${session?.serverId ?: session?.server?.host}|${selfUserId ?: session?.username}"

    /**
     * For example, {A, B} toggled with B gives {A}, and toggled with C gives {A, B, C}.
     */
    private fun Set<String>.toggle(item: String): Set<String> = if (item in this) this - item else this + item

    /** Sends a PTTX to the selected talk channels, or queues it while offline. */
    private suspend fun sendPttx(build: (String, List<String>) -> JSONObject?) {
        // Sends only to selected talk channels the user may talk on. A null result from the
        // builder is reported as a length error. Offline, the message is queued with its creation
        // time.
        val state = IntercomRuntime.state.value
        if (!state.canSendPtxt) return message(R.string.msg_no_t_permission)
        val channels = state.selectedTalkChannels.filter { state.permissions[it]?.talk == true }
        if (channels.isEmpty()) return message(R.string.msg_select_talk)
        val id = UUID.randomUUID().toString()
        val payload = build(id, channels) ?: return message(R.string.msg_pttx_length)
        val pending = PendingPttx(id, payload, System.currentTimeMillis())
        if (!signaling.isOpen()) {
            pendingPttx += pending
            return message(R.string.msg_pttx_no_connection)
        }
        deliverPttx(pending)
    }

    /**
     * request may throw; flushPendingPttx relies on that to stop. A delivered count above zero
     * shows "delivered", and otherwise "sent".
     */
    private suspend fun deliverPttx(pending: PendingPttx) {
        val reply = signaling.request("PTTX_SEND", pending.payload)
        val delivered = reply.optInt("deliveredCount")
        IntercomRuntime.update { it.copy(pttxDelivery = PttxDelivery(pending.clientMessageId, delivered, reply.optInt("recipientCount"))) }
        message(if (delivered > 0) R.string.msg_pttx_delivered else R.string.msg_pttx_sent)
    }

    /** Sends the queued PTTX oldest first; stops at the first failure and keeps the rest. */
    private suspend fun flushPendingPttx() {
        // Walks a sorted copy, so removing sent entries from the list during the loop is allowed.
        // The first failure leaves it and every later entry queued.
        for (pending in pendingPttx.sortedWith(PendingPttxCreatedAtComparator())) {
            try {
                deliverPttx(pending)
                pendingPttx -= pending
            } catch (error: Exception) {
                AjaLog.w("ERROR", "pttx flush", error)
                return
            }
        }
    }

    /**
     * The sender's history is rebuilt with appendPttxHistory, and its first element is stored as
     * that sender's last message. An unread entry with the same message id is replaced, so a
     * repeat does not add a duplicate. The overlay always shows the newest message.
     */
    private fun receivePttx(received: PttxMessage) {
        IntercomRuntime.update {
            val history = appendPttxHistory(it.pttxHistoryByUser[received.senderId].orEmpty(), received)
            it.copy(
                pttxHistoryByUser = it.pttxHistoryByUser + (received.senderId to history),
                pttxLastByUser = it.pttxLastByUser + (received.senderId to history.first()),
                pttxOverlay = received,
                pttxUnread = it.pttxUnread.filterNot { u -> u.messageId == received.messageId } +
                    PttxUnread(received.messageId, received.color, received.priority, received.createdAt),
            )
        }
        if (received.speak) speakPttx(received)
    }

    /** Reads a spoken PTTX aloud; while it speaks, other audio is ducked (onPtxtSpeakingChanged). */
    private fun speakPttx(received: PttxMessage) {
        // After the first call, messages are queued behind one another with QUEUE_ADD. The first
        // call creates the engine and speaks only if initialisation succeeds. The message id
        // doubles as the utterance id.
        tts?.let {
            it.speak(received.text, TextToSpeech.QUEUE_ADD, null, received.messageId)
            return
        }
        val speaking = PtxtSpeakingChangedFunction(this)
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.speak(received.text, TextToSpeech.QUEUE_ADD, null, received.messageId)
        }.apply {
            setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    // Progress callbacks are moved into the service scope before the speaking flag
                    // changes.
                    override fun onStart(utteranceId: String?) { scope.launch { speaking(true) } }
                    override fun onDone(utteranceId: String?) { scope.launch { speaking(false) } }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { scope.launch { speaking(false) } }
                },
            )
        }
    }

    /** Momentary or solo talk ends: back to the latched channels, or silence. Idempotent. */
    private suspend fun stopTemporaryTalk() {
        IntercomRuntime.update { it.copy(activeTalkChannels = if (it.latchGlobal) it.selectedTalkChannels else emptySet()) }
        applyTalk()
    }

    /**
     * Sends the talk state to the RTC client; a refused producer ends talk with a message. One call at
     * a time, so the on-air state written is the one the call applied.
     */
    private suspend fun applyTalk() = talkLock.withLock {
        // Does nothing while signaling is closed; restoreAfterOpen calls it again after
        // connecting. When the RTC client refuses a non-empty set, talk and the latch are cleared.
        // When it refuses an empty set, the own on-air channels are simply empty.
        val state = IntercomRuntime.state.value
        // A processing notice the user has not acknowledged yet holds transmission back.
        val channels = if (state.processingStateReceived && !state.publicationTransmissionAllowed) emptySet() else state.activeTalkChannels
        if (!signaling.isOpen()) return@withLock
        val ok = rtc.setTalkChannels(channels)
        IntercomRuntime.update { it.copy(ownAudioActiveChannels = if (ok) channels else emptySet()) }
        if (!ok && channels.isNotEmpty()) {
            IntercomRuntime.update { it.copy(activeTalkChannels = emptySet(), latchGlobal = false) }
            message(R.string.msg_talk_start_failed)
        }
        updateNotification()
    }

    /**
     * When volumes are locked by the admin, only the message is shown.
     */
    private fun setVolumes(transform: (AppState) -> AppState) {
        if (IntercomRuntime.state.value.userConfig.volumesLocked) {
            message(R.string.msg_volumes_admin)
            return
        }
        IntercomRuntime.update(transform)
        persist()
        rtc.refreshVolumes()
    }

    private fun applyInputSource(source: AudioInputSource): Boolean {
        val snapshot = routeSnapshot
        // The USB source uses the snapshot's USB input, and any other source uses the built-in
        // microphone. The device is null before the first snapshot or when none exists, which is
        // what makes the result false.
        val device = if (source == AudioInputSource.USB_HDMI) snapshot?.usbInput else snapshot?.builtInMicInput
        rtc.setInputDevice(device)
        return device != null
    }

    private fun persist() {
        val state = IntercomRuntime.state.value
        // The selected route is saved by looking it up among the current routes. With no match,
        // all route fields are stored as null.
        val route = state.audioRoutes.firstOrNull { it.id == state.selectedAudioRouteId }
        store.saveIntercomState(
            selectedTalk = state.selectedTalkChannels,
            listening = state.listeningChannels,
            detachedListen = emptySet(),
            videoAutoOff = state.videoAutoOffChannels,
            videoTxRoutingMode = state.videoTxRoutingMode,
            selectedVideoTxChannelIds = state.selectedVideoTxChannelIds,
            latch = state.latchGlobal,
            keepAwake = state.keepScreenAwake,
            offlineBeepEnabled = state.offlineBeepEnabled,
            channelVolumes = state.channelVolumes,
            userVolumes = state.userVolumes,
            routeId = route?.id,
            routeKey = route?.stableKey,
            routeLabel = route?.label,
            routeType = route?.type,
            audioInputSource = state.audioInputSource,
            audio = state.audioSettings,
            audioProcessingManual = audioProcessingManual,
            audioRouteManual = audioRouteManual,
            endpointPreference = state.endpointPreference,
        )
    }

    /**
     * Active is cleared and the generation bumped before anything is torn down, so callbacks still
     * in flight for the current connection are ignored. The stored session and its intent are then
     * cleared. The runtime gets a fresh AppState that keeps only the transient message, so the
     * reason for the logout stays on screen.
     */
    private suspend fun logout() {
        val intent = SessionRecovery.disconnect(
            PersistedSessionIntent(true, IntercomRuntime.state.value.latchGlobal, publications.remoteLatchOwned, store.microphoneSuspendedByAndroid),
        )
        publications.remoteLatchOwned = intent.remoteLatchOwned
        active = false
        generation.incrementAndGet()
        probeJob?.cancel()
        offlineJob?.cancel()
        connections.stop()
        signaling.close("logout")
        runCatching { closeVideoAndRtc() }
        rtpStats.stop()
        audioDevices.stop()
        power.release()
        store.clearSession()
        store.releaseSessionIntent()
        NetworkHistoryStore.endSessionAndPersist()
        session = null
        val message = IntercomRuntime.state.value.transientMessage
        IntercomRuntime.replace(AppState(transientMessage = message))
        stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }

    /**
     * True only while some channel is on air and the signaling socket is open.
     */
    internal fun talkActiveNow(): Boolean = IntercomRuntime.state.value.activeTalkChannels.isNotEmpty() && signaling.isOpen()

    /**
     * A missing channel or user volume counts as 1.0. For example, a channel at 0.5 and a user at
     * 0.8 give a base of 0.4 before AdminPriority.apply adjusts for admin talkers and PTTX speech.
     */
    internal fun effectiveVolume(channelId: String, talkerId: String?, talkerIsAdmin: Boolean): Double {
        val state = IntercomRuntime.state.value
        val base = (state.channelVolumes[channelId] ?: 1.0) * (talkerId?.let { state.userVolumes[it] } ?: 1.0)
        return AdminPriority.apply(base, state.audioActiveAdminByChannel[channelId], talkerId, ptxtSpeaking, talkerIsAdmin)
    }

    internal fun onPtxtSpeakingChanged(speaking: Boolean) {
        ptxtSpeaking = speaking
        rtc.refreshVolumes()
    }

    /**
     * The flag is kept for the RTP watchdog, which does not expect incoming flow while focus is
     * away.
     */
    internal fun onAudioFocusAvailabilityChanged(available: Boolean) {
        receivingEnabled = available
        rtc.setReceivingEnabled(available)
        if (!available) message(R.string.msg_route_waiting_focus)
    }

    /**
     * audioInputReady is false only when the USB source is chosen and no USB input is present.
     * Microphone defaults are applied only when the snapshot knows the microphone kind and the
     * user has not set audio processing by hand. The input is re-applied because the devices may
     * have changed.
     */
    internal fun onAudioRouteSnapshot(snapshot: AudioRouteSnapshot) {
        routeSnapshot = snapshot
        IntercomRuntime.update {
            it.copy(
                audioRoutes = snapshot.routes,
                selectedAudioRouteId = snapshot.selectedRouteId,
                audioRouteReady = snapshot.ready,
                usbAudioInputAvailable = snapshot.usbInput != null,
                usbAudioInputLabel = snapshot.usbInput?.productName?.toString(),
                audioInputReady = it.audioInputSource != AudioInputSource.USB_HDMI || snapshot.usbInput != null,
            )
        }
        snapshot.usesBuiltInMicrophone?.let { builtIn ->
            if (!audioProcessingManual) IntercomRuntime.update { it.copy(audioSettings = it.audioSettings.withMicrophoneDefaults(builtIn)) }
        }
        applyInputSource(IntercomRuntime.state.value.audioInputSource)
        updateNotification()
    }

    /**
     * Feeds each sample to the quality sampler, the history and auto latency. A null profile from
     * auto latency keeps the previous one. Loss is shown as a percent, so a ratio of 0.02 becomes
     * 2.0. The watchdog expects flow only while the user is talking on an open socket with audio
     * focus, and any recovery it reports triggers a full reconnect.
     */
    internal fun onRtpFlowSample(sample: RtpFlowSample) {
        val quality = qualitySampler.update(sample, isLocalNetwork = IntercomRuntime.state.value.activeEndpointKind == EndpointKind.LOCAL_EDGE)
        NetworkHistoryStore.recordQuality(quality.jitterMs, quality.packetLossRatio)
        val resolved = autoLatency.observe(quality)
        IntercomRuntime.update {
            it.copy(
                autoLatencyResolvedProfile = resolved ?: it.autoLatencyResolvedProfile,
                autoLatencyRttMs = quality.rttMs,
                autoLatencyJitterMs = quality.jitterMs,
                autoLatencyLossPct = quality.packetLossRatio?.times(100.0),
                autoLatencyIsLocalNetwork = quality.isLocalNetwork,
            )
        }
        val recovery = watchdog.evaluate(sample, expectedToFlow = talkActiveNow() && receivingEnabled) ?: return
        performFullRtpReconnect("rtp flow ${recovery.role} ${recovery.channelId}")
    }

    /**
     * Only the badges are refreshed here. The service types from foregroundTypes are applied at
     * the next enterForeground.
     */
    internal fun setCameraForeground(enabled: Boolean) {
        cameraForeground = enabled
        updateNotification()
    }

    internal fun setUsbForeground(enabled: Boolean) {
        usbForeground = enabled
        updateNotification()
    }

    /**
     * Sets the camera flag without refreshing the notification.
     */
    internal fun armRemoteCameraStandby() {
        cameraForeground = true
    }

    /**
     * The new text replaces any earlier transient message.
     */
    private fun message(id: Int) {
        val text = UiText.get(id)
        IntercomRuntime.update { it.copy(transientMessage = text) }
    }

    /**
     * Does nothing until startForeground has succeeded.
     */
    internal fun updateNotification() {
        if (!foreground) return
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Creates or updates the channel on each build. The text is chosen in this order: offline,
     * connecting, reconnecting, waiting for audio, transmitting, connected. Badge texts are then
     * appended, joined by " · ".
     */
    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notification_channel_description) },
        )
        val state = IntercomRuntime.state.value
        val host = currentServer()?.host ?: state.server?.host.orEmpty()
        val text = when {
            state.offlineIndicationActive -> getString(R.string.notification_offline)
            state.connectionStatus == ConnectionStatus.CONNECTING -> getString(R.string.notification_connecting_host, host)
            state.connectionStatus == ConnectionStatus.RECONNECTING -> getString(R.string.notification_reconnecting)
            !state.audioRouteReady || !state.audioInputReady -> getString(R.string.notification_connected_waiting_audio)
            state.activeTalkChannels.isNotEmpty() -> getString(R.string.notification_connected_transmitting)
            else -> getString(R.string.notification_connected_host, host)
        }
        val badges = ForegroundNotificationBadges.of(cameraForeground, state.video.captureActive, state.remoteMicrophoneActive || state.remoteCameraActive)
            .map {
                getString(
                    when (it) {
                        NotificationBadge.CAMERA_ACTIVE -> R.string.notification_camera_active
                        NotificationBadge.CAMERA_STANDBY -> R.string.notification_camera_standby
                        NotificationBadge.REMOTE_ACTIVE -> R.string.notification_remote_active
                    },
                )
            }
        // Request code 1 keeps this service intent apart from the activity intent, which uses code
        // 0.
        val disconnect = PendingIntent.getService(
            this,
            1,
            Intent(this, IntercomService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Null when the package has no launch activity; the notification then has no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_aja_intercom)
            .setContentTitle(getString(R.string.app_name))
            .setContentText((listOf(text) + badges).joinToString(" · "))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, getString(R.string.notification_disconnect), disconnect).build())
            .build()
    }

    /**
     * A separate high-importance channel is used, with a notification that clears itself on tap.
     * startSession cancels it once a session runs.
     */
    private fun showResumeNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(RESUME_CHANNEL_ID, getString(R.string.notification_resume_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = getString(R.string.notification_resume_channel_description) },
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        manager.notify(
            RESUME_NOTIFICATION_ID,
            Notification.Builder(this, RESUME_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_aja_intercom)
                .setContentTitle(getString(R.string.notification_resume_title))
                .setContentText(getString(R.string.notification_resume_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }

    companion object {
        /**
         * The action used by connect. Any intent whose action is not ACTION_DISCONNECT starts a
         * session.
         */
        const val ACTION_CONNECT = "pl.meldador.intercom.action.CONNECT"
        const val ACTION_DISCONNECT = "pl.meldador.intercom.action.DISCONNECT"
        /**
         * Holds the EndpointRole name, which onStartCommand parses with valueOf.
         */
        const val EXTRA_AUTHENTICATED_ROLE = "authenticatedRole"
        private const val CHANNEL_ID = "intercom_session"
        private const val RESUME_CHANNEL_ID = "intercom_resume"
        const val NOTIFICATION_ID = 1
        private const val RESUME_NOTIFICATION_ID = 2

        /** Starts (or restarts) the session stored by the login; [authenticatedRole] is the endpoint that accepted it. */
        fun connect(context: Context, authenticatedRole: EndpointRole? = null) {
            // The role extra is added only when one was given.
            val intent = Intent(context, IntercomService::class.java)
                .setAction(ACTION_CONNECT)
                .apply { authenticatedRole?.let { putExtra(EXTRA_AUTHENTICATED_ROLE, it.name) } }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
