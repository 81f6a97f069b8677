package pl.meldador.intercom.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Holds communication audio focus while anyone talks; reports whether playback may be heard
 * (false while another app holds the focus).
 */
class AudioFocusController(
    context: Context,
    private val onAvailabilityChanged: (Boolean) -> Unit,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setOnAudioFocusChangeListener { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> onAvailabilityChanged(true)
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onAvailabilityChanged(false)
            }
        }
        .build()
    private var held = false

    @Synchronized
    fun acquireCommunicationFocus() {
        if (held) return
        held = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        onAvailabilityChanged(held)
    }

    @Synchronized
    fun releaseCommunicationFocus() {
        if (!held) return
        held = false
        audioManager.abandonAudioFocusRequest(request)
    }
}
