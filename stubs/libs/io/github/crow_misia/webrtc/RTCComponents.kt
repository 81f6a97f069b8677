// Stand-in for io.github.crow_misia.webrtc (mediasoup client's WebRTC helpers; native, can't run here): called members only.
package io.github.crow_misia.webrtc

import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import java.util.UUID
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory

class RTCComponentFactory(option: MediaConstraintsOption) {
    fun createAudioManager(): RTCLocalAudioManager? = RTCLocalAudioManager()
}

/** Owns the local microphone source and its track. */
class RTCLocalAudioManager internal constructor() {
    var source: AudioSource? = null
        private set
    private var track: AudioTrack? = null

    fun initTrack(factory: PeerConnectionFactory, option: MediaConstraintsOption) {
        val audioSource = factory.createAudioSource(MediaConstraints())
        source = audioSource
        track = factory.createAudioTrack(UUID.randomUUID().toString(), audioSource)
    }

    fun setEnabled(enabled: Boolean) {
        track?.setEnabled(enabled)
    }

    fun dispose() {
        track?.dispose()
        track = null
        source?.dispose()
        source = null
    }
}
