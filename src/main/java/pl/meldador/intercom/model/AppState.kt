/*
 * Holds one immutable snapshot of the app's state. It covers login and session, server routing and
 * failover, talk, listen and video-transmit channel selections, per-channel talker, audio and
 * presence maps, text messages, tally, volumes, audio route and input, transient alerts, LAN
 * rescan progress and auto-latency telemetry. Every property has a default, so AppState() alone
 * describes a logged-out, disconnected state. As a data class it gets value equality and copy(),
 * so a change is made by copying with only the altered fields. Kotlin's copy is shallow, so the
 * maps, sets and lists it holds are shared between copies, not duplicated.
 */
package pl.meldador.intercom.model

import pl.meldador.intercom.video.VideoUiState

/**
 * Most defaults are off, empty or null, but a few are not. channels starts as six ids, "1" through
 * "6", while permissions, channelNames and every channel selection start empty. canUseCamera,
 * audioInputReady and offlineBeepEnabled default to true, and role defaults to "user". The
 * nullable fields, such as server, pingMs, serverConnectionPath and the autoLatency values, keep
 * null apart from any real value, so pingMs = null differs from a measured 0. Because equals
 * compares every property, two snapshots that differ only in transientMessage or buzzerPulse are
 * unequal.
 */
data class AppState(
    val processing: ProcessingState = ProcessingState(),
    val processingStateReceived: Boolean = false,
    val processingAcknowledged: Boolean = false,
    val termsAccepted: Boolean = false,

    val remoteMicrophoneAllowed: Boolean = false,
    val remoteCameraAllowed: Boolean = false,

    val remoteMicrophoneActive: Boolean = false,
    val remoteCameraActive: Boolean = false,

    val video: VideoUiState = VideoUiState(),

    val loggedIn: Boolean = false,
    val serviceRunning: Boolean = false,
    val username: String = "",
    val role: String = "user",
    val canSendPtxt: Boolean = false,
    val canUseCamera: Boolean = true,
    val server: ServerConfig? = null,
    val hasSecondaryServer: Boolean = false,
    val activeEndpointRole: EndpointRole = EndpointRole.PRIMARY,
    val activeEndpointKind: EndpointKind = EndpointKind.LOCAL_EDGE,
    val federationState: FederationState = FederationState.INACTIVE,
    val failbackState: FailbackState = FailbackState.NONE,
    val serverConnectionPath: ConnectionPath? = null,
    val serverRouteReason: String? = null,
    val serverRouteLogicalHost: String? = null,
    val activeNetworkTransport: ActiveNetworkTransport? = null,
    val connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val connectionDetail: String = "",
    val offlineIndicationActive: Boolean = false,
    val pingMs: Long? = null,
    val microphoneStatus: String = "—",

    val permissions: Map<String, ChannelPermission> = emptyMap(),
    val channels: List<String> = listOf("1", "2", "3", "4", "5", "6"),
    val channelNames: Map<String, String> = emptyMap(),
    val selectedTalkChannels: Set<String> = emptySet(),

    val videoTxRoutingMode: VideoTxRoutingMode = VideoTxRoutingMode.FOLLOW_TALK,
    val selectedVideoTxChannelIds: Set<String> = emptySet(),

    val listeningChannels: Set<String> = emptySet(),
    val videoAutoOffChannels: Set<String> = emptySet(),

    val activeTalkChannels: Set<String> = emptySet(),
    val remoteTalkersByChannel: Map<String, Set<String>> = emptyMap(),
    val audioActiveByChannel: Map<String, Set<String>> = emptyMap(),
    val audioActiveAdminByChannel: Map<String, Set<String>> = emptyMap(),
    val ownAudioActiveChannels: Set<String> = emptySet(),
    val presenceByChannel: Map<String, List<PresenceUser>> = emptyMap(),

    val pttxPresets: List<PttxPreset> = DEFAULT_PTTX_PRESETS,
    val pttxLastByUser: Map<String, PttxMessage> = emptyMap(),
    val pttxHistoryByUser: Map<String, List<PttxMessage>> = emptyMap(),
    val pttxOverlay: PttxMessage? = null,
    val pttxDelivery: PttxDelivery? = null,
    val pttxUnread: List<PttxUnread> = emptyList(),
    val liveTranscripts: Map<String, LiveTranscript> = emptyMap(),

    val tallyState: TallyState = TallyState.OFF,
    val talentLight: Boolean = false,

    val adminOnlineUsers: List<PresenceUser> = emptyList(),
    val latchGlobal: Boolean = false,

    val keepScreenAwake: Boolean = false,
    val offlineBeepEnabled: Boolean = true,

    val channelVolumes: Map<String, Double> = emptyMap(),
    val userVolumes: Map<String, Double> = emptyMap(),
    val audioSettings: AudioSettings = AudioSettings(),

    val userConfig: ManagedUserConfig = ManagedUserConfig(),
    val audioRoutes: List<AudioRoute> = emptyList(),
    val selectedAudioRouteId: String? = null,
    val audioRouteReady: Boolean = false,

    val audioInputSource: AudioInputSource = AudioInputSource.DEVICE,
    val usbAudioInputAvailable: Boolean = false,
    val usbAudioInputLabel: String? = null,
    val audioInputReady: Boolean = true,
    val audioInputUnavailable: Boolean = false,
    val audioInputUnavailableAttempt: Long = 0L,

    val transientMessage: String? = null,
    val buzzerPulse: BuzzerPulse? = null,

    val buzzerAlertActive: Boolean = false,

    // Progress state of the manual LAN host rescan.
    val lanRescan: LanRescanState = LanRescanState.Idle,

    // Endpoint-route preference plus the resolved auto-latency profile
    // and its last measured telemetry.
    val endpointPreference: EndpointPreference = EndpointPreference.AUTO,
    val autoLatencyResolvedProfile: LatencyProfile? = null,
    val autoLatencyRttMs: Double? = null,
    val autoLatencyJitterMs: Double? = null,
    val autoLatencyLossPct: Double? = null,
    val autoLatencyIsLocalNetwork: Boolean? = null,
)
