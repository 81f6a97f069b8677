package pl.meldador.intercom.video

import org.webrtc.VideoTrack
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

interface VideoSourceProvider {
    suspend fun start(profile: VideoProfile)

    fun createProducerTrack(): VideoTrack

    fun stop()

    /**
     * By default switching is reported as unsupported: a null result with a message.
     */
    fun switchCamera(onResult: (Boolean?, String) -> Unit) {
        onResult(null, UiText.get(R.string.vc_switch_unsupported))
    }

    /**
     * The default reports an unmeasured format, and by default there are no diagnostics.
     */
    fun format(): VideoSourceFormat = VideoSourceFormat()

    fun currentFacing(): Boolean? = null

    fun diagnostics(nowNs: Long = System.nanoTime()): VideoCaptureDiagnostics? = null
}
