/*
 * Captures audio from one chosen USB input device and publishes it to the SFU as a program-audio
 * mediasoup producer. start() builds a WebRTC audio device module bound to that input, then a
 * PeerConnectionFactory and an audio track with speech processing switched off, and loads a
 * mediasoup Device with the router capabilities. It then asks signaling for a send transport and
 * produces the track. The transport listener answers connect and produce by making blocking
 * signaling requests. close() releases the producer, transport, device, source, factory and module
 * in the reverse of their creation order, and it works after a partial start too because each
 * field is set as soon as its object exists.
 */
package pl.meldador.intercom.rtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.mediasoup.Transport
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import kotlin.math.absoluteValue
import kotlin.math.sqrt
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.network.SignalingClient
import pl.meldador.intercom.video.usbCaptureFormat

/**
 * Owns every native object created by start(); they stay alive until close() releases them.
 */
internal class UsbProgramAudioUplink(
    private val context: Context,
    private val signaling: SignalingClient,
    private val routerRtpCapabilities: String,
    private val input: AudioDeviceInfo,
) {
    /**
     * Runs the delayed routing check on the main thread; close() removes anything still pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val level = CaptureLevelLog()
    private var factory: PeerConnectionFactory? = null
    private var device: Device? = null
    private var transport: SendTransport? = null
    /**
     * Volatile so that liveProducerId() on another thread sees the value written by start() or
     * cleared by close().
     */
    @Volatile
    private var producer: Producer? = null
    private var source: AudioSource? = null
    private var module: JavaAudioDeviceModule? = null

    /**
     * Returns the id only when a producer exists and its closed flag reads false; if reading that
     * flag throws, the producer counts as closed and null is returned.
     */
    fun liveProducerId(): String? = producer?.takeIf { !runCatching { it.closed }.getOrDefault(true) }?.id

    /**
     * Blocks on three signaling round trips (create transport, connect, produce) and returns the
     * new producer id. If it throws part way, the objects already stored in fields are left for
     * close() to release.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun start(): String {
        val format = usbCaptureFormat(input.sampleRates, input.channelCounts)
        val source = recordingSource()
        // AudioDeviceInfo.address exists only from API 28, so older systems log "n/a".
        AjaLog.event(
            "AUDIO",
            "VIDEO_AUDIO_DEVICE",
            "id=${input.id} type=${input.type} name=${input.productName} address=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) input.address else "n/a"} sampleRates=${input.sampleRates.contentToString()} channelCounts=${input.channelCounts.contentToString()} encodings=${input.encodings.contentToString()}",
        )
        // Hardware echo cancelling, noise suppression and low-latency mode are off; stereo input
        // is requested only when the chosen format has exactly 2 channels. The error and state
        // callbacks only log.
        val module = JavaAudioDeviceModule.builder(context)
            .setAudioSource(source)
            .setInputSampleRate(format.sampleRate)
            .setUseStereoInput(format.channels == 2)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setUseLowLatency(false)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(message: String) {
                    AjaLog.w("ERROR", "video audio record init: $message")
                }

                override fun onWebRtcAudioRecordStartError(
                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    message: String,
                ) {
                    AjaLog.w("ERROR", "video audio record start $errorCode: $message")
                }

                override fun onWebRtcAudioRecordError(message: String) {
                    AjaLog.w("ERROR", "video audio record: $message")
                }
            })
            .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() {
                    AjaLog.event(
                        "AUDIO",
                        "VIDEO_AUDIO_CAPTURE",
                        "started sampleRate=${format.sampleRate} channels=${format.channels} source=$source",
                    )
                    // Waits 1.5 s after capture starts so that the recording configuration is
                    // likely registered before logRouting() inspects it.
                    mainHandler.postDelayed({ logRouting() }, ROUTING_CHECK_DELAY_MS)
                }

                override fun onWebRtcAudioRecordStop() {
                    AjaLog.event("AUDIO", "VIDEO_AUDIO_CAPTURE", "stopped")
                }
            })
            .setSamplesReadyCallback { samples -> level.accept(samples) }
            .createAudioDeviceModule()
        this.module = module
        // Asks the module to record from the USB device instead of the system default input.
        module.setPreferredInputDevice(input)
        val factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(module)
            .createPeerConnectionFactory()
        this.factory = factory
        // Each listed constraint is set mandatory "false", which disables the corresponding
        // software processing on the audio source.
        val constraints = MediaConstraints().apply {
            for (name in NO_SPEECH_PROCESSING) {
                mandatory.add(MediaConstraints.KeyValuePair(name, "false"))
            }
        }
        val audioSource = factory.createAudioSource(constraints)
        this.source = audioSource
        // A random UUID suffix gives each start() a distinct track id.
        val track = factory.createAudioTrack("aja-program-usb-${UUID.randomUUID()}", audioSource).apply {
            setEnabled(true)
        }
        // Loaded with the router's RTP capabilities and no ICE servers.
        val device = Device(factory).also {
            it.load(
                routerRtpCapabilities,
                PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>()),
            )
        }
        this.device = device
        // The response's "params" object supplies the transport id, ICE parameters, ICE candidates
        // and DTLS parameters used below.
        val params = signaling.requestBlocking(
            "SFU_CREATE_TRANSPORT",
            JSONObject().put("direction", "send").put("purpose", "programAudio"),
        ).getJSONObject("params")
        // Shared by the listener callbacks and by the produce operation further down.
        val callbacks = SynchronousMediaCallbacks()
        val transport = device.createSendTransport(
            object : SendTransport.Listener {
                // Forwards the local DTLS parameters to the server and blocks until it answers.
                override fun onConnect(transport: Transport, dtlsParameters: String) = callbacks.callback(Unit) {
                    signaling.requestBlocking(
                        "SFU_CONNECT_TRANSPORT",
                        JSONObject()
                            .put("transportId", transport.id)
                            .put("dtlsParameters", JSONObject(dtlsParameters)),
                    )
                    Unit
                }

                // Errors are caught so that none propagate out of the listener callback.
                override fun onConnectionStateChange(transport: Transport, newState: String) {
                    try {
                        AjaLog.event("AUDIO", "VIDEO_AUDIO_TRANSPORT", "state=$newState")
                    } catch (error: Throwable) {
                        runCatching { AjaLog.w("JNI CALLBACK", "media notification failed", error) }
                    }
                }

                // Sends the produce request with kind, RTP parameters and appData, tagged as USB
                // program audio. appData that is null or not valid JSON becomes an empty object. A
                // blank producerId fails the require check.
                override fun onProduce(
                    transport: Transport,
                    kind: String,
                    rtpParameters: String,
                    appData: String?,
                ): String = callbacks.callback("") {
                    val producerAppData = runCatching { JSONObject(appData.orEmpty()) }
                        .getOrElse { JSONObject() }
                    signaling.requestBlocking(
                        "SFU_PRODUCE",
                        JSONObject()
                            .put("kind", kind)
                            .put("programAudio", true)
                            .put("audioSource", "USB")
                            .put("appData", producerAppData)
                            .put("transportId", transport.id)
                            .put("rtpParameters", JSONObject(rtpParameters)),
                    ).getString("producerId").also { require(it.isNotBlank()) { "Missing producer ID" } }
                }

                // Always throws, because this transport never opens data channels.
                override fun onProduceData(
                    transport: Transport,
                    sctpStreamParameters: String,
                    label: String,
                    protocol: String,
                    appData: String?,
                ): String = callbacks.callback("") {
                    error("Data channels are not used by AJA Interkom")
                }
            },
            params.getString("id"),
            params.getJSONObject("iceParameters").toString(),
            params.getJSONArray("iceCandidates").toString(),
            params.getJSONObject("dtlsParameters").toString(),
            null,
            PeerConnection.RTCConfiguration(emptyList()),
        )
        this.transport = transport
        // Set by the cleanup lambda handed to callbacks.operation, which closes and disposes what
        // it receives. When cleanup has run, the catch below skips disposing the track.
        var cleaned = false
        val producer = try {
            callbacks.operation(
                {
                    cleaned = true
                    runCatching { it.close() }
                    runCatching { it.dispose() }
                },
            ) {
                // Codec options and, below, the bitrate both depend on whether the format is
                // stereo; appData marks the producer as USB program audio.
                transport.produce(
                    object : Producer.Listener {
                        override fun onTransportClose(producer: Producer) {
                            try {
                                AjaLog.event("AUDIO", "VIDEO_AUDIO_TRANSPORT", "producer transport closed")
                            } catch (error: Throwable) {
                                runCatching { AjaLog.w("JNI CALLBACK", "media notification failed", error) }
                            }
                        }
                    },
                    track,
                    null,
                    usbProgramAudioCodecOptions(format.channels == 2),
                    null,
                    JSONObject().put("programAudio", true).put("audioSource", "USB").toString(),
                )
            }
        } catch (error: Throwable) {
            // Disposes the track only when operation's cleanup did not run, then rethrows the
            // original error.
            if (!cleaned) runCatching { track.dispose() }
            throw error
        }
        this.producer = producer
        // Caps maxBitrateBps on every encoding of the sender. Any failure here is ignored, and the
        // producer keeps its default bitrate.
        runCatching {
            val sender = producer.rtpSender
            val parameters = sender.parameters
            parameters.encodings.forEach { encoding ->
                encoding.maxBitrateBps = usbProgramAudioBitrate(format.channels == 2)
            }
            sender.setParameters(parameters)
        }
        AjaLog.event(
            "AUDIO",
            "PROGRAM_AUDIO_PRODUCER_CREATED",
            "producerId=${producer.id} capture=usb deviceId=${input.id} transportId=${transport.id}",
        )
        return producer.id
    }

    /**
     * notify decides whether the server is told; the message goes out only while signaling is
     * open, and a send failure is ignored. Each release sits in runCatching so that one failure
     * does not stop the rest. A second call finds every field null and only clears the handler.
     */
    fun close(notify: Boolean) {
        mainHandler.removeCallbacksAndMessages(null)
        producer?.also { currentProducer ->
            producer = null
            if (notify && signaling.isOpen()) {
                runCatching {
                    signaling.send(
                        "SFU_CLOSE_PRODUCER",
                        JSONObject().put("kind", "programAudio").put("producerId", currentProducer.id),
                    )
                }
            }
            AjaLog.event("AUDIO", "PROGRAM_AUDIO_PRODUCER_CLOSED", "producerId=${currentProducer.id} capture=usb")
            runCatching { currentProducer.close() }
            runCatching { currentProducer.dispose() }
        }
        transport?.also {
            // Closes the transport only when its closed flag reads false; if that read throws, the
            // transport counts as closed.
            runCatching { if (!runCatching { it.closed }.getOrDefault(true)) it.close() }
            runCatching { it.dispose() }
        }
        transport = null
        runCatching { device?.dispose() }
        device = null
        runCatching { source?.dispose() }
        source = null
        runCatching { factory?.dispose() }
        factory = null
        // The module is released last, after the factory that was built on it.
        runCatching { module?.release() }
        module = null
    }

    /**
     * Returns UNPROCESSED only when the platform property reads exactly "true"; a null or any
     * other value falls back to MIC.
     */
    private fun recordingSource(): Int {
        val audioManager = context.getSystemService(AudioManager::class.java)
        return when {
            audioManager.getProperty(
                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED,
            ) == "true" -> MediaRecorder.AudioSource.UNPROCESSED
            else -> MediaRecorder.AudioSource.MIC
        }
    }

    /**
     * Logs each active recording configuration, adding client source and silenced state on API
     * 29+. usbRouted is true when any configuration's device id equals the input's id. If the
     * query throws, the list is empty and usbRouted is false.
     */
    private fun logRouting() {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val active = runCatching { audioManager.activeRecordingConfigurations }.getOrElse { emptyList() }
        val description = active.joinToString { config ->
            val info = config.audioDevice
            val deviceInfo = info?.let { "${it.type}:${it.id}" } ?: "none"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "source=${config.clientAudioSource} device=$deviceInfo silenced=${config.isClientSilenced}"
            } else {
                "device=$deviceInfo"
            }
        }
        val routed = active.any { it.audioDevice?.id == input.id }
        AjaLog.event("AUDIO", "VIDEO_AUDIO_ROUTING", "usbRouted=$routed active=[$description]")
    }

    /**
     * Collects squared sums and the peak over a time window and logs them when the window ends.
     */
    private class CaptureLevelLog {
        private var started = 0L
        private var windowStart = 0L
        private var samples = 0L
        private var peak = 0
        private var sumSquares = 0.0

        /**
         * Only 16-bit PCM is measured. Each pair of bytes is read as a little-endian short, and an
         * odd trailing byte is skipped. Interleaved stereo channels are counted as separate
         * samples.
         */
        fun accept(data: JavaAudioDeviceModule.AudioSamples) {
            if (data.audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
            var index = 0
            while (index + 1 < data.data.size) {
                val sample = ByteBuffer.wrap(data.data, index, 2)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .short
                    .toInt()
                    .absoluteValue
                sumSquares += sample.toDouble() * sample.toDouble()
                peak = maxOf(peak, sample)
                samples++
                index += 2
            }
            // The first buffer sets the start of both the whole capture and the first window.
            val now = SystemClock.elapsedRealtime()
            if (started == 0L) {
                started = now
                windowStart = now
            }
            // Report every 2 s during the first 10 s of capture, then once a minute.
            val interval = if (now - started < 10_000L) 2_000L else 60_000L
            if (now - windowStart < interval) return
            // For example, samples 3 and 4 give sqrt((9 + 16) / 2) ≈ 3.54. With no samples the rms
            // is 0.
            val rms = if (samples == 0L) 0.0 else sqrt(sumSquares / samples)
            AjaLog.event(
                "AUDIO",
                "VIDEO_AUDIO_LEVEL",
                String.format(
                    Locale.US,
                    "rms=%.1f peak=%d channels=%d sampleRate=%d",
                    rms,
                    peak,
                    data.channelCount,
                    data.sampleRate,
                ),
            )
            // Starts a new window, so each report covers only the audio since the previous one.
            windowStart = now
            samples = 0L
            peak = 0
            sumSquares = 0.0
        }
    }

    private companion object {
        /**
         * Delay between capture start and the routing log.
         */
        const val ROUTING_CHECK_DELAY_MS = 1_500L
        /**
         * Legacy WebRTC constraint names for echo cancelling, gain control, noise suppression,
         * high-pass filtering and typing-noise detection.
         */
        val NO_SPEECH_PROCESSING = listOf(
            "googEchoCancellation",
            "googAutoGainControl",
            "googNoiseSuppression",
            "googHighpassFilter",
            "googTypingNoiseDetection",
        )
    }
}
