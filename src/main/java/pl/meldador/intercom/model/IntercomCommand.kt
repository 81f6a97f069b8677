/*
 * Defines the closed set of commands that a caller can issue to the intercom layer. The commands
 * cover video viewing and publishing, talk, listen and latch control, volumes, buzzer and PTTX
 * messages, audio routing, LAN discovery and server endpoints. Each command is an immutable value
 * that carries only its own arguments. Commands with arguments are data classes, so they compare
 * by content. Commands without arguments are data objects, so each one is a single shared
 * instance.
 */
package pl.meldador.intercom.model

import pl.meldador.intercom.video.VideoPublishMode
import pl.meldador.intercom.video.VideoPublishRequest
import pl.meldador.intercom.video.VideoPublishSettings
import pl.meldador.intercom.video.VideoViewMode

/**
 * The interface is sealed, so every implementation lives in this module. A `when` over a command
 * can therefore be exhaustive without an else branch, and adding a case makes each exhaustive
 * `when` fail to compile until the case is handled.
 */
sealed interface IntercomCommand {
    data class WatchVideo(val producerId: String) : IntercomCommand
    /**
     * Because this is a data object, equality, hashCode and toString match the other commands, and
     * toString prints the plain name.
     */
    data object PinVideo : IntercomCommand
    data class SetMainVideo(val producerId: String) : IntercomCommand
    data class SetVideoMode(val mode: VideoViewMode) : IntercomCommand
    data class SetVideoPublishMode(val mode: VideoPublishMode) : IntercomCommand
    data class SetVideoPublishSettings(val settings: VideoPublishSettings) : IntercomCommand
    data class SetVideoTxRoutingMode(val mode: VideoTxRoutingMode) : IntercomCommand
    data class VideoPanelVisible(val visible: Boolean) : IntercomCommand
    data object CloseVideoView : IntercomCommand
    data object SwitchCamera : IntercomCommand
    data object ClearMainVideo : IntercomCommand
    data object VideoCameraPermissionDenied : IntercomCommand
    data class StartVideo(val request: VideoPublishRequest) : IntercomCommand
    data object StopVideo : IntercomCommand
    /**
     * Unlike SetListen, this command carries only a channel id and no target value, so the
     * resulting state cannot be read from the command itself.
     */
    data class ToggleTalkSelection(val channelId: String) : IntercomCommand
    data class SetListen(val channelId: String, val enabled: Boolean) : IntercomCommand
    data class ToggleVideoTxSelection(val channelId: String) : IntercomCommand
    data class ToggleAutoVideo(val channelId: String) : IntercomCommand
    data class RestoreAutoVideo(val channelId: String) : IntercomCommand
    data class SoloTalkStart(val channelId: String) : IntercomCommand
    data object SoloTalkStop : IntercomCommand
    data object MomentaryTalkStart : IntercomCommand
    data object MomentaryTalkStop : IntercomCommand
    data class ForceLatchOn(val targetUserId: String, val username: String) : IntercomCommand
    /**
     * Unlike ForceLatchOn, this command also takes a channel id, and that id may be null.
     */
    data class ForceLatchOff(
        val targetUserId: String,
        val username: String,
        val channelId: String?
    ) : IntercomCommand

    data class SetLatch(val enabled: Boolean) : IntercomCommand
    /**
     * This type enforces no range on the volume, so any Double, including a negative one or NaN,
     * can be constructed.
     */
    data class SetChannelVolume(val channelId: String, val volume: Double) : IntercomCommand
    data class SetUserVolume(val userId: String, val volume: Double) : IntercomCommand
    data object ResetAllVolumes : IntercomCommand
    data class SetOfflineBeep(val enabled: Boolean) : IntercomCommand
    data class SetKeepScreenAwake(val enabled: Boolean) : IntercomCommand
    data class SendBuzzer(
        val targetUserId: String,
        val username: String,
        val level: String
    ) : IntercomCommand

    data object DismissCurrentBuzzer : IntercomCommand
    data object DismissPttxOverlay : IntercomCommand
    data object MarkPttxRead : IntercomCommand
    /**
     * The priority defaults to null, so callers can leave it out. It still counts toward equality,
     * so the same preset with a different priority is a different command.
     */
    data class SendPttxPreset(
        val preset: PttxPreset,
        val overridePriority: String? = null
    ) : IntercomCommand

    data class SendPttxCustom(
        val text: String,
        val speak: Boolean
    ) : IntercomCommand

    /**
     * Data-class equality compares the list's elements in order. Two commands holding equal
     * presets in the same order are therefore equal.
     */
    data class SavePttxPresets(val presets: List<PttxPreset>) : IntercomCommand
    data class SetRemoteConsent(val camera: Boolean, val allowed: Boolean) : IntercomCommand
    data object Logout : IntercomCommand
    data class SelectAudioRoute(val routeId: String) : IntercomCommand
    data class SelectAudioInputSource(val source: AudioInputSource) : IntercomCommand
    data class UpdateAudioSettings(val settings: AudioSettings) : IntercomCommand
    data object RefreshAdminOnlineUsers : IntercomCommand
    data object ScanLan : IntercomCommand
    data class RequestUsbVideoPermission(val deviceId: String) : IntercomCommand
    data class UseDiscoveredLan(val serverId: String, val host: String, val port: Int) : IntercomCommand
    data object RetryNow : IntercomCommand
    data class SetEndpointPreference(val preference: EndpointPreference) : IntercomCommand

    /**
     * A null value is accepted, so the command can be built without any server.
     */
    data class SetSecondaryServer(val server: ServerConfig?) : IntercomCommand

    data class ReportContent(val target: String, val reason: String) : IntercomCommand

    data class AcknowledgeProcessing(val fingerprint: String) : IntercomCommand
}
