package pl.meldador.intercom.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.MediaRecorder
import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.RTCLocalAudioManager
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import java.util.UUID
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.audio.JavaAudioDeviceModule
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.runtime.MicVuReading
import pl.meldador.intercom.video.VideoRenderers
import kotlin.math.log10
import kotlin.math.sqrt

/** RMS and peak of one 16-bit PCM capture frame, as 0..1 levels and dBFS (floor -60); null for other encodings. */
internal fun micVuReading(audioFormat: Int, data: ByteArray): MicVuReading? {
    // Frames that are not 16-bit PCM, or shorter than one 2-byte sample, yield null, so count
    // below is at least 1 and the division by count is always defined.
    if (audioFormat != AudioFormat.ENCODING_PCM_16BIT || data.size < 2) return null
    var sumSquares = 0.0
    var peak = 0
    // An odd trailing byte is ignored, because integer division drops it.
    val count = data.size / 2
    for (i in 0 until count) {
        // Each sample is little-endian: the odd-index byte is the high byte, and the low byte is
        // masked with 0xff to stop sign extension. toShort restores the sign, so the bytes
        // 0x00,0x80 give -32768, whose absolute value as an Int is 32768.
        val sample = kotlin.math.abs(((data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xff)).toShort().toInt())
        // The sum is kept in a Double because squares of up to 32768² over many samples would
        // overflow an Int.
        sumSquares += sample.toDouble() * sample
        peak = maxOf(peak, sample)
    }
    // Normalising by 32768 maps full scale to 1.0. For example, a constant magnitude of 16384
    // gives rms 0.5, which is about -6.02 dBFS.
    val rms = (sqrt(sumSquares / count) / 32768.0).toFloat()
    val peakLevel = peak / 32768f
    // A zero level maps straight to -60 to avoid log10(0). Anything quieter than -60 dB, such as
    // 0.0005, is clamped to -60.
    fun db(level: Float) = if (level <= 0f) -60f else (20 * log10(level.toDouble())).toFloat().coerceAtLeast(-60f)
    // Clip is flagged when any sample reaches 32767 or more, which covers the largest positive
    // sample and the most negative one.
    return MicVuReading(rms, peakLevel, db(rms), db(peakLevel), clip = peak >= 32767)
}

/**
 * Holds the WebRTC peer connection factory, the audio device module, the local audio manager and
 * the producer tracks it created, plus a lazily made EGL context. start must succeed before
 * createProducerTrack or peerConnectionFactory are used. stop tears everything down so that start
 * can build it all again. Public state methods synchronise on the instance.
 */
class AudioEngine(private val context: Context) {
    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var option: MediaConstraintsOption? = null
    private var localAudio: RTCLocalAudioManager? = null
    private var videoEgl: EglBase? = null
    /**
     * Tracks made by createProducerTrack that this engine still owns. They are disposed by
     * releaseProducerTrack or stop, and dropped without disposal by
     * transferProducerTrackOwnership.
     */
    private val extraTracks = mutableSetOf<AudioTrack>()

    /** Gets the level of every captured microphone frame. */
    @Volatile
    var onMicLevel: (MicVuReading) -> Unit = {}

    @Synchronized
    fun videoEglContext(): EglBase.Context {
        // The context is created on first use, including from the codec factories' createEncoder
        // and createDecoder. After stop releases it, the next call makes a new one.
        if (videoEgl == null) videoEgl = EglBase.create()
        // Every call republishes the context to VideoRenderers.
        return videoEgl!!.eglBaseContext.also { VideoRenderers.eglContext = it }
    }

    fun applicationContext(): Context = context.applicationContext

    @Synchronized
    fun start(settings: AudioSettings): PeerConnectionFactory {
        // A repeated start returns the existing factory, and the new settings are ignored until
        // stop is called.
        factory?.let { return it }
        val rtcOption = MediaConstraintsOption().apply {
            enableAudioUpstream()
            enableAudioDownstream()
            setVideoEncoderFactory(object : VideoEncoderFactory {
                // The codec list is read with a null EGL context, so listing codecs creates no
                // EGL. Only createEncoder, and createDecoder below, call videoEglContext.
                override fun getSupportedCodecs(): Array<VideoCodecInfo> =
                    DefaultVideoEncoderFactory(null, true, false).supportedCodecs

                override fun createEncoder(info: VideoCodecInfo): VideoEncoder =
                    DefaultVideoEncoderFactory(videoEglContext(), true, false).createEncoder(info)
            })
            setVideoDecoderFactory(object : VideoDecoderFactory {
                override fun getSupportedCodecs(): Array<VideoCodecInfo> =
                    DefaultVideoDecoderFactory(null).supportedCodecs

                override fun createDecoder(info: VideoCodecInfo): VideoDecoder =
                    DefaultVideoDecoderFactory(videoEglContext()).createDecoder(info)
            })
            // Speech enhancement is mapped to the high-pass filter of the audio processing module.
            useHardwareAcousticEchoCanceler = settings.echoCancellation
            useHardwareNoiseSuppressor = settings.noiseSuppression
            audioProcessingEchoCancellation = settings.echoCancellation
            audioProcessingNoiseSuppression = settings.noiseSuppression
            audioProcessingExperimentalNS = settings.noiseSuppression
            audioProcessingAutoGainControl = settings.autoGainControl
            audioProcessingExperimentalAGC = settings.autoGainControl
            audioProcessingHighpassFilter = settings.speechEnhancement
            // VOICE_COMMUNICATION capture, the matching audio attributes and low latency are all
            // passed on to the device module through rtcOption.
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
            useLowLatency = true
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        }
        val rtcFactory = RTCComponentFactory(rtcOption)
        // The module is configured from rtcOption's fields so the module and the option agree. Its
        // samples callback turns each captured frame into a reading for onMicLevel, and frames
        // that are not 16-bit PCM produce no reading.
        val audioDevice = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported() && settings.echoCancellation)
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported() && settings.noiseSuppression)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String) = AjaLog.w("ERROR", "audio record init: $errorMessage")
                override fun onWebRtcAudioRecordStartError(errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String) = AjaLog.w("ERROR", "audio record start $errorCode: $errorMessage")
                override fun onWebRtcAudioRecordError(errorMessage: String) = AjaLog.w("ERROR", "audio record: $errorMessage")
            })
            .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(errorMessage: String) = AjaLog.w("ERROR", "audio track init: $errorMessage")
                override fun onWebRtcAudioTrackStartError(errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String) = AjaLog.w("ERROR", "audio track start $errorCode: $errorMessage")
                override fun onWebRtcAudioTrackError(errorMessage: String) = AjaLog.w("ERROR", "audio track: $errorMessage")
            })
            .setAudioSource(rtcOption.audioSource)
            .setAudioFormat(rtcOption.audioFormat)
            .setAudioAttributes(rtcOption.audioAttributes)
            .setUseStereoInput(rtcOption.useStereoInput)
            .setUseStereoOutput(rtcOption.useStereoOutput)
            .setUseLowLatency(rtcOption.useLowLatency)
            .setSamplesReadyCallback { samples -> micVuReading(samples.audioFormat, samples.data)?.let { onMicLevel(it) } }
            .createAudioDeviceModule()
        // The ADM is a native resource, so never leak it if peer factory building throws.
        val builtFactory = try {
            // The factory uses the module built above and the lazily bound codec factories from
            // rtcOption.
            PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .setAudioDeviceModule(audioDevice)
                .setVideoEncoderFactory(rtcOption.videoEncoderFactory)
                .setVideoDecoderFactory(rtcOption.videoDecoderFactory)
                .createPeerConnectionFactory()
        } catch (error: Throwable) {
            audioDevice.release()
            throw error
        }
        // The factory and the ADM are released too if the audio manager cannot be set up.
        val manager = try {
            (rtcFactory.createAudioManager()
                ?: throw IllegalStateException("WebRTC audio manager could not be created")).apply {
                // The local audio source and track are bound to the new factory and start enabled.
                initTrack(builtFactory, rtcOption)
                setEnabled(true)
            }
        } catch (error: Throwable) {
            // Dispose errors are swallowed so the original error is the one rethrown. The factory
            // is disposed before the module it uses is released.
            runCatching { builtFactory.dispose() }
            audioDevice.release()
            throw error
        }
        // Fields are set only after every step succeeds, so a failed start leaves the engine
        // unstarted and a later start tries again.
        option = rtcOption
        audioDeviceModule = audioDevice
        localAudio = manager
        factory = builtFactory
        // VideoRenderers gets a provider rather than a context, so the EGL context is still made
        // only when first asked for.
        VideoRenderers.configureContext { videoEglContext() }
        AjaLog.d("AUDIO START", "native WebRTC voice communication speech=${settings.speechEnhancement}")
        return builtFactory
    }

    @Synchronized
    fun createProducerTrack(channelId: String): AudioTrack {
        // Throws until start has succeeded, and again after stop.
        val currentFactory = factory ?: throw IllegalStateException("AudioEngine not started")
        val source = localAudio?.source ?: throw IllegalStateException("WebRTC audio source not ready")
        // The random UUID keeps track ids distinct even when the same channelId is used twice.
        // Each track joins extraTracks, so setEnabled and stop reach it.
        return currentFactory.createAudioTrack("aja-$channelId-${UUID.randomUUID()}", source).apply {
            setEnabled(true)
            extraTracks += this
        }
    }

    @Synchronized
    fun releaseProducerTrack(track: AudioTrack?) {
        track ?: return
        // Only tracks this engine still owns are disposed. A null, unknown, already released or
        // transferred track is ignored.
        if (extraTracks.remove(track)) {
            runCatching { track.dispose() }
        }
    }

    /**
     * Stops tracking `track` without disposing it; the caller takes over its ownership.
     */
    @Synchronized
    fun transferProducerTrackOwnership(track: AudioTrack) {
        // From here on, setEnabled and stop no longer touch the track.
        extraTracks -= track
    }

    @Synchronized
    fun peerConnectionFactory(): PeerConnectionFactory =
        factory ?: throw IllegalStateException("AudioEngine not started")

    @Synchronized
    fun setPreferredInputDevice(device: AudioDeviceInfo?): Boolean {
        // Output-only devices are rejected. A null device is passed to the module and logged as
        // DEVICE.
        if (device != null && !device.isSource) return false
        // Returns false before start, because there is no module yet.
        val module = audioDeviceModule ?: return false
        // An exception from the module is logged and turned into false.
        return runCatching {
            module.setPreferredInputDevice(device)
            AjaLog.event("AUDIO", "INPUT_SOURCE_APPLIED", when {
                device == null -> "DEVICE"
                device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC -> "DEVICE builtInMic id=${device.id}"
                else -> "USB id=${device.id} name=${device.productName}"
            })
            true
        }.onFailure { AjaLog.w("ERROR", "audio input source", it) }.getOrDefault(false)
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        // Failures are logged instead of being rethrown.
        runCatching { localAudio?.setEnabled(enabled) }
            .onFailure { AjaLog.w("ERROR", "audio engine enabled=$enabled", it) }
        // Only owned tracks follow the switch, so transferred tracks keep their own state.
        // Per-track failures are dropped without a log.
        extraTracks.forEach { track -> runCatching { track.setEnabled(enabled) } }
    }

    @Synchronized
    fun stop() {
        // The set is copied before iterating, and each dispose is wrapped so that one failing
        // track does not stop the teardown.
        extraTracks.toList().forEach { track -> runCatching { track.dispose() } }
        extraTracks.clear()
        // Teardown runs from tracks to local audio, then the factory, then the module, then EGL,
        // so nothing is released while something built on it is still live.
        runCatching { localAudio?.dispose() }
        localAudio = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { audioDeviceModule?.release() }
        audioDeviceModule = null
        runCatching { videoEgl?.release() }
        videoEgl = null
        // VideoRenderers is cleared so it keeps neither the released context nor the provider.
        VideoRenderers.eglContext = null
        VideoRenderers.configureContext(null)
        // With every field null, the next start builds a fresh factory from its settings.
        option = null
        AjaLog.d("AUDIO STOP")
    }
}
