/*
 * Builds Opus codec options as JSON strings for producers and runs this client's media over a
 * mediasoup Device driven by signaling requests. start loads the router capabilities, starts the
 * audio engine and creates one send and one recv transport. Talk, video and program audio
 * producers are made on the send side under sendLock; audio and video consumers are made on the
 * recv side under recvLock, and locked takes both in that order. Server messages feed consumes,
 * closes and presence into RemoteAudioDeduplicator, and applyState turns its verdict into enabled
 * tracks and volumes. Failures raised inside native transport callbacks are collected per
 * operation and rethrown by the produce or consume that triggered them.
 */
package pl.meldador.intercom.rtc

import android.media.AudioDeviceInfo
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.mediasoup.Transport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.VideoTrack
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.diag.RawRtpStats
import pl.meldador.intercom.diag.RtpStatsRole
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.video.UsbProgramAudioInput
import pl.meldador.intercom.video.VideoEncoding
import pl.meldador.intercom.video.VideoProfile
import pl.meldador.intercom.video.VideoPublishMode
import pl.meldador.intercom.video.VideoPublishRequest
import pl.meldador.intercom.video.VideoQualityPolicy
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.VideoSourceInfo
import pl.meldador.intercom.video.VideoSourceProvider
import pl.meldador.intercom.video.VideoStatsSampler
import pl.meldador.intercom.video.VideoTransport
import pl.meldador.intercom.video.videoQualityTransportUnavailable

/**
 * Shared by bundled audio, program audio and mono USB program audio.
 */
internal const val PROGRAM_AUDIO_BITRATE_BPS = 96_000
internal const val BUNDLED_AUDIO_PTIME_MS = 20
/**
 * Added as opusMaxPlaybackRate only when speech enhancement is on.
 */
internal const val SPEECH_OPUS_MAX_PLAYBACK_RATE_HZ = 8_000

/**
 * Talk audio: mono, with DTX and FEC on; bitrate and ptime come from the encoding profile.
 */
internal fun audioCodecOptions(
    profile: AudioEncodingProfile,
    settings: AudioSettings
): String = JSONObject()
    .put("opusStereo", false)
    .put("opusDtx", true)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", profile.bitrateBps)
    .put("opusPtime", profile.ptimeMs)
    .apply {
        // With speechEnhancement on, the JSON also carries "opusMaxPlaybackRate": 8000.
        if (settings.speechEnhancement) {
            put("opusMaxPlaybackRate", SPEECH_OPUS_MAX_PLAYBACK_RATE_HZ)
        }
    }
    .toString()

internal const val USB_PROGRAM_AUDIO_STEREO_BITRATE_BPS = 128_000

/**
 * Example: stereo gives 128000 bps, mono gives 96000 bps.
 */
internal fun usbProgramAudioBitrate(stereo: Boolean): Int =
    if (stereo) USB_PROGRAM_AUDIO_STEREO_BITRATE_BPS else PROGRAM_AUDIO_BITRATE_BPS

// Bundled audio uses mono Opus with FEC enabled and without DTX.
internal fun bundledAudioCodecOptions(): String = JSONObject()
    .put("opusStereo", false)
    .put("opusDtx", false)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", PROGRAM_AUDIO_BITRATE_BPS)
    .put("opusPtime", BUNDLED_AUDIO_PTIME_MS)
    .toString()

// Program audio shares the bundled-audio codec options.
internal fun programAudioCodecOptions(): String = bundledAudioCodecOptions()

/**
 * USB program audio follows the input's channel count. stereo true gives opusStereo true at 128000
 * bps with a 20 ms ptime. DTX is off as for bundled audio.
 */
internal fun usbProgramAudioCodecOptions(stereo: Boolean): String = JSONObject()
    .put("opusStereo", stereo)
    .put("opusDtx", false)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", usbProgramAudioBitrate(stereo))
    .put("opusPtime", BUNDLED_AUDIO_PTIME_MS)
    .toString()

/**
 * Reads a JSON string array into an insertion-ordered set, trimming entries and dropping blank
 * ones and duplicates. A missing or non-array key gives an empty set.
 */
private fun JSONObject.stringSet(key: String): Set<String> {
    val array = optJSONArray(key) ?: return emptySet()
    val result = linkedSetOf<String>()
    for (i in 0 until array.length()) {
        array.optString(i).trim().takeIf(String::isNotBlank)?.let(result::add)
    }
    return result
}

/**
 * Tells an absent or JSON-null key apart from false.
 */
private fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

/**
 * Talk and listen audio over one send and one recv transport per signaling session. The send side
 * holds at most one talk producer; the recv side holds one consumer per remote talk producer, and
 * the deduplicator decides which of them is audible. The same transports carry one video producer,
 * one program audio producer and one watched video consumer.
 */
internal class RtcClient(
    private val scope: CoroutineScope,
    private val signaling: SignalingClient,
    private val audio: AudioEngine,
    private val volumeOf: (channelId: String, talkerId: String?, talkerIsAdmin: Boolean) -> Double,
) : VideoTransport {
    /**
     * One consumed remote talk producer. channelIds is replaced by a new set on each change,
     * because handleMessage rewrites it without a lock while setListenChannels does so under
     * recvLock.
     */
    private class Remote(
        val consumer: Consumer,
        @Volatile var channelIds: Set<String>,
        val talkerId: String,
        val admin: Boolean,
    ) {
        /**
         * The cast holds because consume stores only replies whose kind is "audio".
         */
        val track: AudioTrack get() = consumer.track as AudioTrack
    }

    /**
     * One transport direction. Its callbacks are renewed for every operation, so a refused produce
     * does not poison the next one; a transport whose connect failed is dropped and rebuilt on the
     * next use. The last state string feeds the diagnostics ("n/a" while unknown).
     */
    private abstract inner class Side<T : Transport>(private val direction: String) : Transport.Listener {
        /**
         * Set by create and cleared by drop.
         */
        @Volatile var transport: T? = null
        /**
         * Replaced at the start of each operation; onConnect and onProduce report into whichever
         * instance is current.
         */
        @Volatile var callbacks = SynchronousMediaCallbacks()
        /**
         * Becomes true only after the server accepted SFU_CONNECT_TRANSPORT. While it is false, a
         * failed operation drops the transport.
         */
        @Volatile var connected = false
        /**
         * Written only for the current transport and reset to "n/a" by create and drop.
         */
        @Volatile var state = "n/a"

        abstract fun build(device: Device, id: String, ice: String, candidates: String, dtls: String): T

        /**
         * Runs on the native thread during the first produce or consume on this transport and
         * blocks until the server replies. A throw is recorded in callbacks, Unit is returned, and
         * the operation then rethrows it.
         */
        override fun onConnect(transport: Transport, dtlsParameters: String) = callbacks.callback(Unit) {
            signaling.requestBlocking(
                "SFU_CONNECT_TRANSPORT",
                JSONObject().put("transportId", transport.id).put("dtlsParameters", JSONObject(dtlsParameters)),
            )
            connected = true
        }

        override fun onConnectionStateChange(transport: Transport, newState: String) = nativeMediaNotification {
            // A transport that has already been dropped does not overwrite the state of its
            // successor.
            if (transport === this.transport) state = newState
            AjaLog.event("AUDIO", "RTC_TRANSPORT", "direction=$direction state=$newState")
        }

        /**
         * Asks the server for transport parameters and resets connected and state before building;
         * the new transport becomes current. It does not drop an earlier transport.
         */
        suspend fun create(device: Device): T {
            val params = signaling.request("SFU_CREATE_TRANSPORT", JSONObject().put("direction", direction))
                .getJSONObject("params")
            connected = false
            state = "n/a"
            return build(
                device,
                params.getString("id"),
                params.getJSONObject("iceParameters").toString(),
                params.getJSONArray("iceCandidates").toString(),
                params.getJSONObject("dtlsParameters").toString(),
            ).also { transport = it }
        }

        /**
         * Runs action on the IO dispatcher with fresh callbacks; release frees a result that was
         * produced although a callback failed. Example: the first produce on a new transport has
         * its SFU_CONNECT_TRANSPORT refused, so connected stays false, the transport is dropped
         * and the error is rethrown, and the next use creates a new transport.
         */
        suspend fun <R> operation(transport: T, release: (R) -> Unit, action: (T) -> R): R =
            withContext(Dispatchers.IO) {
                callbacks = SynchronousMediaCallbacks()
                try {
                    callbacks.operation(release) { action(transport) }
                } catch (error: Throwable) {
                    if (!connected) drop()
                    throw error
                }
            }

        /**
         * Closes only a transport that reports itself open; a failing closed read counts as
         * closed. Then it disposes the transport and swallows every error.
         */
        fun drop() {
            transport?.also {
                runCatching { if (!runCatching { it.closed }.getOrDefault(true)) it.close() }
                runCatching { it.dispose() }
            }
            transport = null
            connected = false
            state = "n/a"
        }
    }

    private val send = object : Side<SendTransport>("send"), SendTransport.Listener {
        override fun build(device: Device, id: String, ice: String, candidates: String, dtls: String) =
            device.createSendTransport(this, id, ice, candidates, dtls, null, PeerConnection.RTCConfiguration(emptyList()))

        // Returns the server-assigned producer id to the native produce, or "" once a callback
        // failed. Malformed appData becomes an empty object, and its channelIds and programAudio
        // fields are copied to the top level of the request. A blank id fails the require and is
        // recorded as the failure.
        override fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String =
            callbacks.callback("") {
                val producerAppData = runCatching { JSONObject(appData.orEmpty()) }.getOrElse { JSONObject() }
                signaling.requestBlocking(
                    "SFU_PRODUCE",
                    JSONObject()
                        .put("kind", kind)
                        .put("appData", producerAppData)
                        .put("channelIds", producerAppData.optJSONArray("channelIds") ?: JSONArray())
                        .put("programAudio", producerAppData.optBoolean("programAudio"))
                        .put("transportId", transport.id)
                        .put("rtpParameters", JSONObject(rtpParameters)),
                ).getString("producerId").also { require(it.isNotBlank()) { "Missing producer ID" } }
            }

        // Always records a failure, and "" is returned.
        override fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?,
        ): String = callbacks.callback("") { error("Data channels are not used") }
    }

    private val recv = object : Side<RecvTransport>("recv"), RecvTransport.Listener {
        override fun build(device: Device, id: String, ice: String, candidates: String, dtls: String) =
            device.createRecvTransport(this, id, ice, candidates, dtls, null, PeerConnection.RTCConfiguration(emptyList()))
    }

    /**
     * Only logs; a closed transport is cleaned up by the close paths below.
     */
    private val producerListener = object : Producer.Listener {
        override fun onTransportClose(producer: Producer) = nativeMediaNotification {
            AjaLog.event("AUDIO", "TALK_PRODUCER_TRANSPORT_CLOSED", "producerId=${producer.id}")
        }
    }

    private val consumerListener = object : Consumer.Listener {
        override fun onTransportClose(consumer: Consumer) = nativeMediaNotification {
            AjaLog.event("AUDIO", "CONSUMER_TRANSPORT_CLOSED", "producerId=${consumer.producerId}")
        }
    }

    // Lock order: sendLock before recvLock.
    private val sendLock = Mutex()
    /**
     * Guards consumes, the watched video and the listen state; sendLock guards the producers.
     */
    private val recvLock = Mutex()
    private val dedup = RemoteAudioDeduplicator()
    private val talk = ExclusiveProducerSlot<Producer> { it.closed }
    /**
     * Producer id to consumer. Concurrent because handleMessage reads and changes it without a
     * lock.
     */
    private val remotes = ConcurrentHashMap<String, Remote>()
    /** Announced producers whose consume is under way; a close that arrives meanwhile removes the id. */
    private val consuming = ConcurrentHashMap.newKeySet<String>()
    /**
     * Non-null from a successful start until dropMedia. start returns early while it is set.
     */
    @Volatile private var device: Device? = null
    @Volatile private var settings: AudioSettings? = null
    @Volatile private var inputDevice: AudioDeviceInfo? = null
    /**
     * Channels of the live talk producer; closeTalk empties it.
     */
    @Volatile private var talkChannels: Set<String> = emptySet()
    /**
     * The listen set last accepted by the server; dropMedia empties it.
     */
    @Volatile private var listening: Set<String> = emptySet()
    /**
     * Channels named in the last presence update, so that the next update can clear the channels
     * it no longer names.
     */
    @Volatile private var presenceChannels: Set<String> = emptySet()
    @Volatile private var receivingEnabled = true
    /**
     * Router capabilities as a JSON string, handed to the USB program audio uplink.
     */
    @Volatile private var routerCapabilities = ""
    @Volatile override var dedicatedProgramAudioSupported = false
        private set
    private val video = ExclusiveProducerSlot<Producer> { it.closed }
    @Volatile private var videoSource: VideoSourceProvider? = null
    @Volatile private var quality: VideoQualityPolicy? = null
    /**
     * Reset whenever a new quality policy or a new video producer is installed.
     */
    private val videoStats = VideoStatsSampler()
    /**
     * The routing mode, TX channels and publish mode are sent together by sendVideoTxSelection;
     * the TX channels also go into the next publishVideo's appData.
     */
    @Volatile private var videoTxMode = VideoTxRoutingMode.FOLLOW_TALK
    @Volatile private var videoTxChannels: Set<String> = emptySet()
    @Volatile private var videoPublishMode = VideoPublishMode.OFF
    private val programAudio = ExclusiveProducerSlot<Producer> { it.closed }
    @Volatile private var uplink: UsbProgramAudioUplink? = null
    @Volatile private var watched: Consumer? = null

    /** After signaling opens: router caps (SFU_ROUTER_CAPABILITIES), Device(audio.start(settings)).load, send + recv transports. */
    suspend fun start(settings: AudioSettings) {
        // Takes both locks, so no produce or consume runs during setup.
        locked {
            // A second start while media is up is a no-op.
            if (device != null) return@locked
            // The engine takes its processing settings only when it starts: a change restarts it.
            if (processingChanged(settings)) audio.stop()
            this.settings = settings
            // Without routerRtpCapabilities in the reply, start fails before the engine starts.
            val reply = signaling.request("SFU_ROUTER_CAPABILITIES")
            val caps = reply.optJSONObject("routerRtpCapabilities")
                ?: throw IllegalStateException(UiText.get(R.string.err_no_router_caps))
            routerCapabilities = caps.toString()
            // Absent in the reply means false.
            dedicatedProgramAudioSupported = reply.optBoolean("dedicatedProgramAudio")
            // The engine returns the factory on which the Device is built.
            val factory = audio.start(settings)
            // Reapplies a preferred input device chosen earlier, since the engine may have just
            // restarted.
            inputDevice?.let(audio::setPreferredInputDevice)
            val loaded = Device(factory).also {
                it.load(caps.toString(), PeerConnection.RTCConfiguration(emptyList()))
            }
            // device is set before the transports, so the failure path below disposes it as well.
            device = loaded
            try {
                send.create(loaded)
                recv.create(loaded)
            } catch (error: Throwable) {
                // Drops everything without telling the server and leaves device null, so start can
                // be tried again.
                dropMedia(notify = false)
                throw error
            }
        }
    }

    /** Talk: empty = close the talk producer and disable the mic; otherwise talk on exactly these channels. */
    suspend fun setTalkChannels(channels: Set<String>): Boolean = sendLock.withLock {
        // Returns true even when there was no talk producer to close.
        if (channels.isEmpty()) {
            closeTalk(notify = true)
            audio.setEnabled(false)
            return@withLock true
        }
        // A live producer on the same channels is reused without a new produce. Example: live on
        // {A} and called with {A} gives true at once; {A, B} goes through produceTalk.
        val talking = (talk.liveOrNull() != null && channels == talkChannels) || produceTalk(channels)
        // The mic is enabled only on success; a refused change leaves it as it was.
        if (talking) audio.setEnabled(true)
        talking
    }

    /** Listen: returns the channels the server accepted; consumers left without a listened channel are closed. */
    suspend fun setListenChannels(channels: Set<String>): Set<String> = recvLock.withLock {
        // On a failed request nothing changes, and the previous listen set is returned.
        val accepted = try {
            signaling.request("LISTEN_STATE", JSONObject().put("channelIds", JSONArray(channels.toList())))
                .stringSet("channelIds")
        } catch (error: Exception) {
            AjaLog.w("ERROR", "listen state", error)
            return@withLock listening
        }
        // Example: listening {A, B} and accepted {B, C} gives dropped {A}. A remote on {A} alone
        // is closed, and one on {A, B} keeps {B}.
        val dropped = listening - accepted
        listening = accepted
        dropped.forEach(dedup::removeChannel)
        // Iterating a ConcurrentHashMap while closeConsumer removes from it is allowed.
        remotes.forEach { (producerId, remote) ->
            remote.channelIds -= dropped
            if (remote.channelIds.isEmpty()) closeConsumer(producerId)
        }
        applyState()
        accepted
    }

    /** Incoming signalling for talk, listen and presence; returns true if it handled the type. */
    fun handleMessage(message: JSONObject): Boolean {
        // "" when the message has no producer id.
        val producerId = message.optString("producerId")
        when (message.optString("type")) {
            "SFU_NEW_PRODUCER" -> {
                // Non-audio announcements are left to the caller.
                if (message.optString("kind") != "audio") return false
                val remote = remotes[producerId]
                if (remote != null) {
                    // Already consumed through another channel: the newly listened ones join it.
                    remote.channelIds += message.stringSet("channelIds").intersect(listening)
                    dedup.putConsumer(producerId, remote.channelIds, remote.talkerId)
                } else if (consuming.add(producerId)) {
                    // consume waits for recvLock, so announcements are consumed one at a time.
                    scope.launch { consume(message) }
                }
            }
            "SFU_CONSUMER_CLOSED" -> {
                // A closed watched video producer drops the watch, so the next watchVideo consumes
                // afresh.
                if (watched?.producerId == producerId) invalidateVideoWatch()
                // Removing the id from consuming makes a pending consume discard its result. The
                // message counts as not handled only when neither a pending consume nor a consumer
                // existed.
                if (!consuming.remove(producerId) && !closeConsumer(producerId)) return false
            }
            "PRESENCE_UPDATE" -> applyPresence(message.optJSONObject("channels") ?: JSONObject())
            else -> return false
        }
        // Runs after every handled message, since each can change which tracks play.
        applyState()
        return true
    }

    /** Receiving muted without audio focus. */
    fun setReceivingEnabled(enabled: Boolean) {
        // applyState disables every remote track while this is false.
        receivingEnabled = enabled
        applyState()
    }

    /**
     * A talker heard on several active channels plays at the loudest of their volumes; with no
     * active channel the consumer's channels are used.
     */
    @Synchronized
    fun refreshVolumes() {
        // Synchronized with applyState, which calls this method while holding the same lock.
        remotes.forEach { (producerId, remote) ->
            val candidate = dedup.candidate(producerId)
            val talkerId = candidate?.talkerId ?: remote.talkerId
            // Example: a talker active on A with volume 0.5 and on B with volume 0.8 plays at 0.8.
            // A remote with no channel at all keeps its volume.
            val volume = dedup.activeChannels(producerId)
                .ifEmpty { candidate?.channelIds ?: remote.channelIds }
                .maxOfOrNull { volumeOf(it, talkerId, remote.admin) } ?: return@forEach
            // Errors from a track that is already disposed are ignored.
            runCatching { remote.track.setVolume(volume) }
        }
    }

    /**
     * New audio settings: re-produce the live talk producer with the new codec options. A changed
     * processing setting returns true and changes nothing: the media must be set up afresh (start).
     */
    suspend fun applyAudioSettings(settings: AudioSettings): Boolean = sendLock.withLock {
        // True tells the caller to set the media up again; the new settings are not stored in that
        // case.
        if (processingChanged(settings)) return@withLock true
        this.settings = settings
        // Re-produces on the current channels; produceTalk keeps the old producer if this fails.
        if (talk.liveOrNull() != null) produceTalk(talkChannels)
        false
    }

    /** Whether [next] differs from the settings in use in what the engine takes only at its start. */
    private fun processingChanged(next: AudioSettings): Boolean = settings?.let {
        // With no settings in use yet, the comparison is null and the result is false.
        listOf(it.echoCancellation, it.noiseSuppression, it.autoGainControl, it.speechEnhancement) !=
            listOf(next.echoCancellation, next.noiseSuppression, next.autoGainControl, next.speechEnhancement)
    } == true

    fun setInputDevice(device: AudioDeviceInfo?) {
        // Stored so that start can reapply it after an engine restart.
        inputDevice = device
        audio.setPreferredInputDevice(device)
    }

    /**
     * Producer id to whether its track is currently enabled.
     */
    fun consumerStates(): Map<String, Boolean> = remotes.mapValues { it.value.track.enabled() }

    fun collectDiagnosticStats(): List<RawRtpStats> {
        val stats = mutableListOf<RawRtpStats>()
        // The talk producer is reported under its first talk channel; stats that cannot be read
        // become null.
        talk.liveOrNull()?.let { producer ->
            stats += RawRtpStats(
                role = RtpStatsRole.SEND,
                channelId = talkChannels.firstOrNull().orEmpty(),
                objectId = producer.id,
                producerId = producer.id,
                statsJson = runCatching { producer.stats }.getOrNull(),
                closed = producer.closed,
                paused = false,
                transportState = send.state,
            )
        }
        // Each consumer is reported with the deduplicator's channel and talker where it has a
        // candidate, and with the consumer's own values otherwise.
        remotes.forEach { (producerId, remote) ->
            val candidate = dedup.candidate(producerId)
            stats += RawRtpStats(
                role = RtpStatsRole.RECV,
                channelId = candidate?.channelId ?: remote.channelIds.firstOrNull().orEmpty(),
                objectId = remote.consumer.id,
                producerId = producerId,
                talkerId = candidate?.talkerId ?: remote.talkerId,
                statsJson = runCatching { remote.consumer.stats }.getOrNull(),
                closed = remote.consumer.closed,
                paused = false,
                transportState = recv.state,
            )
        }
        return stats
    }

    /** Drops what belonged to the dead session without telling the server; talker state survives. */
    suspend fun resetAfterSignalingReconnect() {
        locked {
            // Does not notify the server, since the old session's objects are gone on its side.
            dropMedia(notify = false)
            // Keeps the active talkers, so presence stays valid for the consumers of the new
            // session.
            dedup.clearConsumers()
        }
    }

    suspend fun close() {
        locked {
            // Notifies the server of each closed producer, clears all deduplicator state and stops
            // the engine.
            dropMedia(notify = true)
            dedup.clearAll()
            audio.stop()
        }
    }

    /**
     * Produces kind "video" from the provider's track on the video TX channels, with the quality
     * policy's encoding; appData is the request's metadata. A live video producer is replaced.
     */
    override suspend fun publishVideo(provider: VideoSourceProvider, request: VideoPublishRequest, paused: Boolean): String =
        sendLock.withLock {
            // Fails when start has not run or media has been dropped.
            val loaded = device ?: throw IllegalStateException(UiText.get(R.string.err_ws_not_connected))
            val policy = VideoQualityPolicy(provider.format(), request.profile, request.autoQuality, System.currentTimeMillis())
            // A transport dropped after a failed connect is rebuilt here.
            val transport = send.transport ?: send.create(loaded)
            val track = provider.createProducerTrack()
            val appData = request.metadata()
                .put("channelIds", JSONArray(videoTxChannels.toList()))
                .put("paused", paused)
            // release closes and disposes a producer that was made although a transport callback
            // failed.
            val producer = send.operation(
                transport,
                { producer: Producer ->
                    runCatching { producer.close() }
                    runCatching { producer.dispose() }
                },
            ) {
                it.produce(producerListener, track, listOf(videoEncoding(policy.encoding())), null, null, appData.toString())
            }
            if (paused) producer.pause()
            // The old producer is closed only after the new one exists, so a failed produce leaves
            // the current video as it was.
            closeVideo(notify = true)
            video.install(producer)
            videoSource = provider
            quality = policy
            // Samples from the old producer must not feed the new policy.
            videoStats.reset()
            AjaLog.event("VIDEO", "VIDEO_PRODUCER_CREATED", "producerId=${producer.id} channels=${videoTxChannels.joinToString(",")}")
            producer.id
        }

    override suspend fun stopVideo(notify: Boolean) {
        sendLock.withLock { closeVideo(notify) }
    }

    override suspend fun setVideoPaused(paused: Boolean): Boolean = sendLock.withLock {
        // Without a live producer the call returns false.
        val producer = video.liveOrNull() ?: return@withLock false
        try {
            signaling.request(
                if (paused) "SFU_PAUSE_PRODUCER" else "SFU_RESUME_PRODUCER",
                JSONObject().put("kind", "video").put("producerId", producer.id),
            )
        } catch (error: Exception) {
            AjaLog.w("ERROR", "video pause=$paused producerId=${producer.id}", error)
            return@withLock false
        }
        // The local producer changes only after the server accepted the request; on failure it
        // stays as it was and false is returned.
        if (paused) producer.pause() else producer.resume()
        true
    }

    /** Consumes [source]'s video producer and renders it in [VideoRenderers.remote]; replaces the watched one. */
    override suspend fun watchVideo(source: VideoSourceInfo) {
        recvLock.withLock {
            val loaded = device ?: throw IllegalStateException(UiText.get(R.string.err_ws_not_connected))
            // Watching the producer already watched is a no-op.
            if (watched?.producerId == source.producerId) return@withLock
            invalidateVideoWatch()
            // A reply whose kind is not video fails with vc_video_error.
            val (consumer, _) = consumeOnRecv(loaded, source.producerId, "video", R.string.vc_video_error)
            (consumer.track as VideoTrack).addSink(VideoRenderers.remote)
            watched = consumer
        }
    }

    override suspend fun stopVideoView() {
        recvLock.withLock { invalidateVideoWatch() }
    }

    /** Drops the watched consumer, so the next [watchVideo] consumes afresh. */
    override fun invalidateVideoWatch() {
        val consumer = watched ?: return
        // watched is cleared first, so a repeated call returns at once.
        watched = null
        runCatching { (consumer.track as VideoTrack).removeSink(VideoRenderers.remote) }
        runCatching { consumer.close() }
        runCatching { consumer.dispose() }
    }

    /** One stats sample of the video producer through the quality policy; a proposed step is applied. */
    override suspend fun sampleVideoQuality(now: Long): String? = sendLock.withLock {
        val producer = video.liveOrNull() ?: return@withLock null
        val policy = quality ?: return@withLock null
        // No sample is taken while the producer is paused or the transport is unusable, so idle
        // periods do not count as a quality drop.
        if (videoQualityTransportUnavailable(producer.paused, send.state)) return@withLock null
        val metrics = videoStats.sample(producer.stats, now)
        // A step proposed by the policy is committed and then pushed to the sender.
        policy.observe(metrics, now)?.let { (next, cause) ->
            policy.commit(next, now, cause)
            applyVideoEncoding(producer, policy.encoding())
        }
        // The summary shows the bitrate in whole kbps; for example 1499999 bps shows as 1499kbps.
        val encoding = policy.encoding()
        "step=${policy.step} ${encoding.profile} ${encoding.bitrate / 1000}kbps ${encoding.fps}fps " +
            "state=${policy.state} reason=${policy.reason}"
    }

    override suspend fun setVideoQuality(profile: VideoProfile, auto: Boolean) {
        sendLock.withLock {
            val producer = video.liveOrNull() ?: return@withLock
            val source = videoSource ?: return@withLock
            // The new policy starts from the source's current format and replaces the old one
            // together with its samples.
            val policy = VideoQualityPolicy(source.format(), profile, auto, System.currentTimeMillis())
            quality = policy
            videoStats.reset()
            applyVideoEncoding(producer, policy.encoding())
        }
    }

    /** Program audio from the shared engine source as one more audio producer. */
    override suspend fun publishProgramAudio(audioSource: String): String = sendLock.withLock {
        val loaded = device ?: throw IllegalStateException(UiText.get(R.string.err_ws_not_connected))
        val transport = send.transport ?: send.create(loaded)
        // Produced before the old program audio is closed, so a failure keeps the current one.
        val producer = produceAudio(
            transport,
            audio.createProducerTrack("program"),
            programAudioCodecOptions(),
            JSONObject().put("programAudio", true).put("audioSource", audioSource),
        )
        // Also closes a USB uplink, so only one program audio source is live.
        closeProgramAudio(notify = true)
        programAudio.install(producer)
        producer.id
    }

    /** Program audio from a USB input over its own uplink. */
    override suspend fun publishUsbProgramAudio(input: UsbProgramAudioInput): String = sendLock.withLock {
        // Unlike publishProgramAudio, the current program audio is closed before the uplink
        // starts.
        closeProgramAudio(notify = true)
        val started = UsbProgramAudioUplink(audio.applicationContext(), signaling, routerCapabilities, input.device as AudioDeviceInfo)
        uplink = started
        // start runs off the caller's thread; its result is the value returned.
        withContext(Dispatchers.IO) { started.start() }
    }

    override suspend fun stopProgramAudio(notify: Boolean) {
        sendLock.withLock { closeProgramAudio(notify) }
    }

    override fun requestMainVideo(producerId: String) {
        // Dropped when signaling is closed.
        if (signaling.isOpen()) signaling.send("SFU_SET_MAIN_VIDEO", JSONObject().put("producerId", producerId))
    }

    override fun updateVideoPublishMode(mode: VideoPublishMode) {
        videoPublishMode = mode
        sendVideoTxSelection()
    }

    /** A video producer goes out on [selectedVideoTxChannelIds], the effective TX channels of [mode]. */
    override fun updateVideoTxSelection(mode: VideoTxRoutingMode, selectedVideoTxChannelIds: Set<String>) {
        // The live video producer is not re-produced; the server hears of the change through
        // VIDEO_TX_SELECTION.
        videoTxMode = mode
        videoTxChannels = selectedVideoTxChannelIds
        sendVideoTxSelection()
    }

    /**
     * Takes sendLock before recvLock, as every path holding both must, so that no two callers each
     * wait for the other's lock.
     */
    private suspend fun <R> locked(action: suspend () -> R): R =
        sendLock.withLock { recvLock.withLock { action() } }

    /**
     * Make before break: the old talk producer is closed only once its replacement is live, so a
     * refused change (e.g. NO_TALK_PERMISSION) keeps the current talk as it was.
     */
    private suspend fun produceTalk(channels: Set<String>): Boolean {
        // false without a started device or stored settings.
        val loaded = device ?: return false
        val current = settings ?: return false
        return try {
            val transport = send.transport ?: send.create(loaded)
            // The engine track is created for the first channel. An empty set would make first()
            // throw, which the catch turns into false.
            val producer = produceAudio(
                transport,
                audio.createProducerTrack(channels.first()),
                audioCodecOptions(current.encodingProfile(), current),
                JSONObject().put("role", "talk").put("channelIds", JSONArray(channels.toList())),
            )
            // Closing the old producer only here keeps the current talk when the produce above
            // fails.
            closeTalk(notify = true)
            talk.install(producer)
            talkChannels = channels
            AjaLog.event("AUDIO", "TALK_PRODUCER_CREATED", "producerId=${producer.id} channels=${channels.joinToString(",")}")
            true
        } catch (error: Exception) {
            AjaLog.w("ERROR", "talk produce channels=${channels.joinToString(",")}", error)
            false
        }
    }

    /**
     * Produces the engine's [track] on [transport]. The track goes to the producer; on a failure it
     * goes back to the engine, or is left to the producer whose close already disposed it.
     */
    private suspend fun produceAudio(transport: SendTransport, track: AudioTrack, codecOptions: String, appData: JSONObject): Producer {
        // Set when release ran, that is, when a producer was made and then closed because a
        // callback failed.
        var cleaned = false
        val producer = try {
            send.operation(
                transport,
                { producer: Producer ->
                    cleaned = true
                    runCatching { producer.close() }
                    runCatching { producer.dispose() }
                },
            ) {
                it.produce(producerListener, track, null, codecOptions, null, appData.toString())
            }
        } catch (error: Exception) {
            // Once release has closed the producer, the track went with it, so the engine is told
            // its ownership moved; otherwise the engine takes the track back.
            if (cleaned) audio.transferProducerTrackOwnership(track) else audio.releaseProducerTrack(track)
            throw error
        }
        audio.transferProducerTrackOwnership(track)
        return producer
    }

    private fun closeTalk(notify: Boolean) {
        // Cleared even when no talk producer is live.
        talkChannels = emptySet()
        val producer = talk.take() ?: return
        // The server is told only while signaling is open, and a failed send is ignored.
        if (notify && signaling.isOpen()) {
            runCatching {
                signaling.send("SFU_CLOSE_PRODUCER", JSONObject().put("kind", "audio").put("producerId", producer.id))
            }
        }
        AjaLog.event("AUDIO", "TALK_PRODUCER_CLOSED", "producerId=${producer.id}")
        runCatching { producer.close() }
        runCatching { producer.dispose() }
    }

    private fun closeVideo(notify: Boolean) {
        // Policy and source are cleared only when a video producer was live.
        val producer = video.take() ?: return
        quality = null
        videoSource = null
        if (notify && signaling.isOpen()) {
            runCatching {
                signaling.send("SFU_CLOSE_PRODUCER", JSONObject().put("kind", "video").put("producerId", producer.id))
            }
        }
        AjaLog.event("VIDEO", "VIDEO_PRODUCER_CLOSED", "producerId=${producer.id}")
        runCatching { producer.close() }
        runCatching { producer.dispose() }
    }

    private fun closeProgramAudio(notify: Boolean) {
        // The USB uplink is closed even when no engine program audio producer exists.
        uplink?.close(notify)
        uplink = null
        val producer = programAudio.take() ?: return
        if (notify && signaling.isOpen()) {
            runCatching {
                signaling.send("SFU_CLOSE_PRODUCER", JSONObject().put("kind", "programAudio").put("producerId", producer.id))
            }
        }
        runCatching { producer.close() }
        runCatching { producer.dispose() }
    }

    /**
     * One encoding with no rid, active and scaled down by the policy's factor.
     */
    private fun videoEncoding(encoding: VideoEncoding) = RtpParameters.Encoding(null, true, encoding.scale).apply {
        maxBitrateBps = encoding.bitrate
        maxFramerate = encoding.fps
    }

    private fun applyVideoEncoding(producer: Producer, encoding: VideoEncoding) {
        // Reads the sender's parameters, changes every encoding and writes them back as a whole.
        val parameters = producer.rtpSender.parameters
        parameters.encodings.forEach {
            it.maxBitrateBps = encoding.bitrate
            it.maxFramerate = encoding.fps
            it.scaleResolutionDownBy = encoding.scale
        }
        producer.rtpSender.setParameters(parameters)
    }

    private fun sendVideoTxSelection() {
        // Nothing is sent while signaling is closed; the stored values go out with the next
        // change.
        if (!signaling.isOpen()) return
        signaling.send(
            "VIDEO_TX_SELECTION",
            JSONObject()
                .put("mode", videoTxMode.name)
                .put("publishMode", videoPublishMode.name)
                .put("channelIds", JSONArray(videoTxChannels.toList())),
        )
    }
    /**
     * SFU_CONSUME of [producerId] on the recv transport (the video request names its kind), then the native
     * consume; a reply of another kind fails with [kindError]. Returns the consumer and the server's reply.
     */
    private suspend fun consumeOnRecv(loaded: Device, producerId: String, kind: String, kindError: Int): Pair<Consumer, JSONObject> {
        // A transport dropped after a failed connect is rebuilt here.
        val transport = recv.transport ?: recv.create(loaded)
        val reply = signaling.request(
            "SFU_CONSUME",
            JSONObject()
                .put("transportId", transport.id)
                .put("producerId", producerId)
                .apply { if (kind == "video") put("kind", "video") }
                .put("rtpCapabilities", JSONObject(loaded.rtpCapabilities)),
        )
        // The require fails with an IllegalArgumentException carrying kindError's text.
        require(reply.optString("kind") == kind) { UiText.get(kindError) }
        val consumer = recv.operation(
            transport,
            { consumer: Consumer ->
                runCatching { consumer.close() }
                runCatching { consumer.dispose() }
            },
        ) {
            it.consume(
                consumerListener,
                reply.getString("id"),
                producerId,
                kind,
                (reply.optJSONObject("rtpParameters") ?: JSONObject()).toString(),
                null,
            )
        }
        return consumer to reply
    }

    /**
     * Runs under recvLock, so consumes never overlap a listen change or a dropMedia.
     */
    private suspend fun consume(announced: JSONObject) = recvLock.withLock {
        val producerId = announced.optString("producerId")
        try {
            // Without a device the announcement is dropped; finally clears its id.
            val loaded = device ?: return@withLock
            // Closed again before its turn came.
            if (producerId !in consuming) return@withLock
            val (consumer, reply) = consumeOnRecv(loaded, producerId, "audio", R.string.err_invalid_media_kind)
            // A close that arrived during the consume removed the id, so the new consumer is
            // closed at once.
            if (!consuming.remove(producerId)) {
                runCatching { consumer.close() }
                runCatching { consumer.dispose() }
                return@withLock
            }
            // The talker comes from the reply, then from the announcement; admin comes from the
            // announced role. Channels are taken as the server replied.
            val remote = Remote(
                consumer,
                reply.stringSet("channelIds"),
                reply.optString("userId").ifBlank { announced.optString("userId") },
                announced.optString("role") == "admin",
            )
            remotes[producerId] = remote
            dedup.putConsumer(producerId, remote.channelIds, remote.talkerId)
            applyState()
        } catch (error: Exception) {
            // Errors are logged and not rethrown, since this runs in a launched coroutine.
            AjaLog.w("ERROR", "consume producerId=$producerId", error)
        } finally {
            // Clears the id in every case, so a later announcement can try again.
            consuming.remove(producerId)
        }
    }

    private fun closeConsumer(producerId: String): Boolean {
        // false for an unknown id, which handleMessage reports as not handled.
        val remote = remotes.remove(producerId) ?: return false
        dedup.removeConsumer(producerId)
        runCatching { remote.consumer.close() }
        runCatching { remote.consumer.dispose() }
        return true
    }

    /** Talking users per channel; a channel missing from the update has nobody talking. */
    private fun applyPresence(channels: JSONObject) {
        val seen = channels.keys().asSequence().toSet()
        // Channels from the previous update are visited too. Example: previous {A, B} and an
        // update naming only B gives A an empty talker set, which clears it.
        for (channelId in seen + presenceChannels) {
            val users = channels.optJSONArray(channelId) ?: JSONArray()
            // Only users whose talking flag is true count; missing or null counts as not talking,
            // and blank user ids are dropped by replaceActiveTalkers.
            val talkers = (0 until users.length())
                .mapNotNull(users::optJSONObject)
                .filter { it.optBooleanOrNull("talking") == true }
                .mapTo(mutableSetOf()) { it.optString("userId") }
            dedup.replaceActiveTalkers(channelId, talkers)
        }
        presenceChannels = seen
    }

    @Synchronized
    private fun applyState() {
        // A producer missing from the result counts as disabled.
        val enabled = dedup.enabledProducers(remotes.keys.toSet(), receivingEnabled)
        remotes.forEach { (producerId, remote) ->
            runCatching { remote.track.setEnabled(enabled[producerId] == true) }
        }
        refreshVolumes()
    }

    private fun dropMedia(notify: Boolean) {
        // Producers go first, then the watched video and the consumers, then the transports, and
        // the device last, since all of them were built on it.
        closeTalk(notify)
        closeVideo(notify)
        closeProgramAudio(notify)
        invalidateVideoWatch()
        remotes.keys.toList().forEach(::closeConsumer)
        // A consume still waiting for recvLock finds its id gone and returns without consuming.
        consuming.clear()
        send.drop()
        recv.drop()
        runCatching { device?.dispose() }
        device = null
        // The deduplicator keeps its state here; the callers decide what to clear.
        listening = emptySet()
    }
}
