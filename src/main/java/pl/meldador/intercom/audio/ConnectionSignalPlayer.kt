/*
 * Synthesizes two short notification sounds, an "offline" double sweep and an "online" double
 * beep. It writes them as WAV files in the cache directory and loads them into a single-stream
 * SoundPool. A play request made before its sample has loaded sets a pending flag, and the
 * load-complete callback consumes that flag and plays the sound. onConnected() and
 * onDisconnected() cancel the pending request for the opposite state, so a stale signal does not
 * sound after the connection changes. The offline signal is throttled to one play per two seconds;
 * the online signal is not.
 */
package pl.meldador.intercom.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import pl.meldador.intercom.core.AjaLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin

class ConnectionSignalPlayer(context: Context) {

    private val soundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    private val released = AtomicBoolean(false)
    private var offlineSoundId: Int = 0
    private var onlineSoundId: Int = 0
    private val offlineLoaded = AtomicBoolean(false)
    private val onlineLoaded = AtomicBoolean(false)
    private val pendingOfflineSignal = AtomicBoolean(false)
    private val pendingOnlineSignal = AtomicBoolean(false)
    /**
     * This starts at 0, so the first offline signal always passes the interval check.
     */
    private val lastPlayedAtMs = AtomicLong(0L)

    init {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (released.get() || status != 0) return@setOnLoadCompleteListener
            when (sampleId) {
                offlineSoundId -> {
                    offlineLoaded.set(true)
                    // The compareAndSet consumes the pending flag exactly once, so a request is
                    // not played twice if another thread is also handling it.
                    if (pendingOfflineSignal.compareAndSet(true, false)) {
                        playLoadedOfflineSignal()
                    }
                }
                onlineSoundId -> {
                    onlineLoaded.set(true)
                    if (pendingOnlineSignal.compareAndSet(true, false)) {
                        playLoadedOnlineSignal()
                    }
                }
            }
        }
        try {
            // The signals are synthesized and cached as WAV files; rewritten only when the size differs.
            val file = context.cacheDir
                .resolve("aja_intercom_offline_signal.wav")
                .apply {
                    val bytes = buildOfflineWave()
                    if (!exists() || length() != bytes.size.toLong()) {
                        writeBytes(bytes)
                    }
                }
            // The id stays 0 if anything above threw, and the catch below only logs the failure.
            offlineSoundId = soundPool.load(file.absolutePath, 1)
            val onlineFile = context.cacheDir
                .resolve("aja_intercom_online_signal.wav")
                .apply {
                    val bytes = buildOnlineWave()
                    if (!exists() || length() != bytes.size.toLong()) {
                        writeBytes(bytes)
                    }
                }
            onlineSoundId = soundPool.load(onlineFile.absolutePath, 1)
        } catch (t: Throwable) {
            AjaLog.w("ERROR", "offline signal init", t)
        }
    }

    fun playOffline() {
        if (released.get()) return
        if (offlineLoaded.get()) {
            playLoadedOfflineSignal()
            return
        }
        // This defers the signal until the load callback sees the sample finish; repeated calls
        // still produce one playback.
        pendingOfflineSignal.set(true)
    }

    fun playOnline() {
        if (released.get()) return
        if (onlineLoaded.get()) {
            playLoadedOnlineSignal()
            return
        }
        pendingOnlineSignal.set(true)
    }

    fun onConnected() {
        // Once connected, a still-pending offline signal is cancelled so it cannot play after the
        // sample loads.
        pendingOfflineSignal.set(false)
    }

    fun onDisconnected() {
        // Once disconnected, a still-pending online signal is cancelled in the same way.
        pendingOnlineSignal.set(false)
    }

    fun release() {
        if (!released.compareAndSet(false, true)) return
        // Clearing both flags here backs up the released check in the load callback.
        pendingOfflineSignal.set(false)
        pendingOnlineSignal.set(false)
        runCatching { soundPool.release() }
    }

    private fun playLoadedOfflineSignal() {
        if (released.get()) return
        val now = System.currentTimeMillis()
        val previous = lastPlayedAtMs.get()
        // Any offline signal within 2000 ms of the last one is dropped. For example, a call at
        // 1500 ms after a play is ignored, while one at 2100 ms plays.
        if (now - previous < MIN_SIGNAL_INTERVAL_MS) return
        // If two threads pass the interval check together, only the one whose compareAndSet wins
        // plays.
        if (!lastPlayedAtMs.compareAndSet(previous, now)) return
        soundPool.play(offlineSoundId, SIGNAL_VOLUME, SIGNAL_VOLUME, 1, 0, 1f)
    }

    private fun playLoadedOnlineSignal() {
        if (released.get()) return
        soundPool.play(onlineSoundId, SIGNAL_VOLUME, SIGNAL_VOLUME, 1, 0, 1f)
    }

    // Two descending sweeps with a short gap, 16-bit mono PCM.
    private fun buildOfflineWave(): ByteArray {
        // 16000 × 0.46 gives 7360 samples. Samples outside both tone windows stay 0, which leaves
        // silence from 0.13 to 0.17 s and after 0.44 s.
        val pcm = ShortArray((SAMPLE_RATE * DURATION_SECONDS).toInt())
        // Phase is shared by both tone() calls and accumulates per sample, so the waveform is
        // continuous even though the frequency changes.
        var phase = 0.0

        fun tone(start: Double, end: Double, fromHz: Double, toHz: Double) {
            for (i in pcm.indices) {
                val time = i.toDouble() / SAMPLE_RATE
                if (time < start || time >= end) continue
                val local = time - start
                val duration = end - start
                // The frequency sweeps linearly across the tone. At the middle of the first tone
                // (0.065 s), it is 880 + (−220 × 0.5) = 770 Hz.
                val hz = fromHz + (toHz - fromHz) * (local / duration)
                phase += 2.0 * Math.PI * hz / SAMPLE_RATE
                // The gain ramps up over the first 12 ms and down over the last 35 ms, which
                // avoids clicks. The peak amplitude is 0.34 of full scale, about 11140.
                val attack = (local / 0.012).coerceAtMost(1.0)
                val release = ((duration - local) / 0.035).coerceAtLeast(0.0).coerceAtMost(1.0)
                val sample = sin(phase) * (attack * 0.34 * release)
                pcm[i] = (sample * Short.MAX_VALUE).toInt().toShort()
            }
        }

        tone(0.0, FIRST_TONE_SECONDS, 880.0, 660.0)
        tone(SECOND_TONE_START_SECONDS, SECOND_TONE_END_SECONDS, 540.0, 370.0)

        // Each 16-bit sample takes 2 bytes: 7360 samples give 14720 data bytes, and with the
        // 44-byte header the file is 14764 bytes.
        val dataSize = pcm.size * 2
        return ByteBuffer.allocate(WAV_HEADER_SIZE + dataSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put("RIFF".toByteArray(Charsets.US_ASCII))
                // The RIFF size counts everything after these first 8 bytes: the 36 remaining
                // header bytes plus the data.
                putInt(36 + dataSize)
                put("WAVE".toByteArray(Charsets.US_ASCII))
                put("fmt ".toByteArray(Charsets.US_ASCII))
                // These are the standard PCM fmt fields in order: a chunk size of 16, format 1
                // (PCM), 1 channel, the sample rate, a byte rate of rate × 2, a block align of 2,
                // and 16 bits per sample.
                putInt(16)
                putShort(1)
                putShort(1)
                putInt(SAMPLE_RATE)
                putInt(SAMPLE_RATE * 2)
                putShort(2)
                putShort(16)
                put("data".toByteArray(Charsets.US_ASCII))
                putInt(dataSize)
                pcm.forEach { putShort(it) }
            }.array()
    }

    // Two short rising beeps, 16-bit mono PCM.
    private fun buildOnlineWave(): ByteArray {
        val tones = doubleArrayOf(520.0, 780.0)
        val toneDuration = 0.09
        val gap = 0.035
        // The total length is two 0.09 s beeps plus one 0.035 s gap, about 0.215 s or roughly 3440
        // samples.
        val pcm = ShortArray((SAMPLE_RATE * ((toneDuration * tones.size) + (gap * (tones.size - 1)))).toInt())
        var segment = 0
        tones.forEachIndexed { _, frequency ->
            val startIndex = (segment * (toneDuration + gap) * SAMPLE_RATE).toInt()
            // This is the length of one beep in samples (1440), not an absolute end index; the
            // loop writes it relative to startIndex.
            val endIndex = ((toneDuration) * SAMPLE_RATE).toInt()
            // Unlike the offline sweep, the phase restarts for each beep.
            var phase = 0.0
            for (i in 0 until endIndex) {
                val time = i.toDouble() / SAMPLE_RATE
                phase += 2.0 * Math.PI * frequency / SAMPLE_RATE
                // The attack is 8 ms, the release covers the last 25 ms, and the peak is 0.25 of
                // full scale.
                val attack = (time / 0.008).coerceAtMost(1.0)
                val release = ((toneDuration - time) / 0.025).coerceAtLeast(0.0).coerceAtMost(1.0)
                val sample = sin(phase) * 0.25 * attack * release
                pcm[startIndex + i] = (sample * Short.MAX_VALUE).toInt().toShort()
            }
            segment++
        }

        // The header written below is identical to the offline one; only the data length differs.
        val dataSize = pcm.size * 2
        return ByteBuffer.allocate(WAV_HEADER_SIZE + dataSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put("RIFF".toByteArray(Charsets.US_ASCII))
                putInt(36 + dataSize)
                put("WAVE".toByteArray(Charsets.US_ASCII))
                put("fmt ".toByteArray(Charsets.US_ASCII))
                putInt(16)
                putShort(1)
                putShort(1)
                putInt(SAMPLE_RATE)
                putInt(SAMPLE_RATE * 2)
                putShort(2)
                putShort(16)
                put("data".toByteArray(Charsets.US_ASCII))
                putInt(dataSize)
                pcm.forEach { putShort(it) }
            }.array()
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val DURATION_SECONDS = 0.46
        const val FIRST_TONE_SECONDS = 0.13
        const val SECOND_TONE_START_SECONDS = 0.17
        const val SECOND_TONE_END_SECONDS = 0.44
        const val WAV_HEADER_SIZE = 44
        const val SIGNAL_VOLUME = 0.62f
        const val MIN_SIGNAL_INTERVAL_MS = 2_000L
    }
}
