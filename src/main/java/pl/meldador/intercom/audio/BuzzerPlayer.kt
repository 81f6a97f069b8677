/*
 * Plays one of two bundled sound samples, a buzz and an emergency tone, through a single-stream
 * SoundPool. Both samples load asynchronously in init. A play request made before its sample is
 * ready is parked and then started from the load-complete callback. The play, stop and release
 * paths and that callback all run under playbackLock, so the active stream, the parked request and
 * the release flag stay consistent across threads. Starting a new sound always stops the current
 * one first, and after release() every call is ignored.
 */
package pl.meldador.intercom.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import pl.meldador.intercom.R
import pl.meldador.intercom.core.AjaLog
import java.util.concurrent.atomic.AtomicBoolean

class BuzzerPlayer(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Set once by release(). Both play() and the load callback check it, so nothing starts on a
     * released pool.
     */
    private val released = AtomicBoolean(false)

    private val soundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Set only when a load reports status 0. A failed load leaves it false, so play() keeps
     * parking requests for that sample.
     */
    private val buzzLoaded = AtomicBoolean(false)
    private val emergencyLoaded = AtomicBoolean(false)

    // A play request made before its sample finished loading; started from the load callback.
    @Volatile
    private var pendingPlaySoundId: Int? = null
    @Volatile
    private var pendingVolume = VOLUME
    /**
     * Guards activeStreamId and the pending request. It is shared by play(), stop(), release() and
     * the load callback.
     */
    private val playbackLock = Any()

    private var buzzSoundId: Int = 0
    private var emergencySoundId: Int = 0
    /**
     * Holds 0 when nothing is playing, or when SoundPool.play failed or threw (getOrDefault(0)).
     * stopLocked() uses 0 to skip the stop call.
     */
    private var activeStreamId: Int = 0

    init {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            synchronized(playbackLock) {
                // A nonzero status is a failed load; returning here leaves the matching loaded
                // flag false.
                if (released.get() || status != 0) return@setOnLoadCompleteListener
                if (sampleId == buzzSoundId) buzzLoaded.set(true)
                if (sampleId == emergencySoundId) emergencyLoaded.set(true)
                // This plays only if the parked request is for this exact sample. A buzz request
                // does not fire when the emergency sample finishes loading.
                if (pendingPlaySoundId != sampleId) return@setOnLoadCompleteListener
                pendingPlaySoundId = null
                val volume = pendingVolume
                activeStreamId = runCatching {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1f)
                }.getOrDefault(0)
            }
        }
        try {
            buzzSoundId = soundPool.load(appContext, R.raw.aja_buzz, 1)
            emergencySoundId = soundPool.load(appContext, R.raw.aja_emergency, 1)
        } catch (t: Throwable) {
            AjaLog.w("ERROR", "buzzer sound load", t)
        }
    }

    fun playBuzz(volumeScale: Float = 1f) =
        play(soundId = buzzSoundId, loaded = buzzLoaded, volumeScale = volumeScale)

    fun playEmergency(volumeScale: Float = 1f) =
        play(soundId = emergencySoundId, loaded = emergencyLoaded, volumeScale = volumeScale)

    private fun play(soundId: Int, loaded: AtomicBoolean, volumeScale: Float) {
        // A sound id of 0 remains when load threw in init, so nothing can be played for that
        // sample.
        if (released.get() || soundId == 0) return
        // For example, a scale of 0.5 gives 0.425, and a scale of 2 gives 1.7, which is clamped to
        // 1.0.
        val effectiveVolume = (VOLUME * volumeScale).coerceIn(0f, 1f)
        synchronized(playbackLock) {
            // This stops the current stream and drops any parked request, so the newest request
            // replaces the older one.
            stopLocked()
            if (loaded.get()) {
                activeStreamId = runCatching {
                    soundPool.play(soundId, effectiveVolume, effectiveVolume, 1, 0, 1f)
                }.getOrDefault(0)
            } else {
                pendingVolume = effectiveVolume
                pendingPlaySoundId = soundId
            }
        }
    }

    fun stop() {
        synchronized(playbackLock) {
            stopLocked()
        }
    }

    /**
     * The caller must hold playbackLock. This also cancels a parked request, so stop() before
     * loading finishes prevents the deferred playback.
     */
    private fun stopLocked() {
        pendingPlaySoundId = null
        if (activeStreamId != 0) {
            runCatching { soundPool.stop(activeStreamId) }
        }
        activeStreamId = 0
    }

    fun release() {
        // The compareAndSet makes a second release() a no-op, so the pool is released only once.
        if (!released.compareAndSet(false, true)) return
        synchronized(playbackLock) {
            stopLocked()
            runCatching { soundPool.release() }
        }
    }

    private companion object {
        const val VOLUME = 0.85f
    }
}
