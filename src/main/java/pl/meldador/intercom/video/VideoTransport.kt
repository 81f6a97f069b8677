/*
 * Defines what a video transport must offer: publishing, pausing and stopping a local video,
 * watching a remote source, and picking the main video. Quality sampling, quality profiles,
 * program audio and TX routing have default bodies, so a transport that lacks them either does
 * nothing, returns null or false, or throws IllegalStateException through error().
 */
package pl.meldador.intercom.video

import pl.meldador.intercom.model.VideoTxRoutingMode

interface VideoTransport {
    suspend fun publishVideo(
        provider: VideoSourceProvider,
        request: VideoPublishRequest,
        paused: Boolean = false
    ): String
    suspend fun stopVideo(notify: Boolean = true)
    suspend fun setVideoPaused(paused: Boolean): Boolean
    suspend fun watchVideo(source: VideoSourceInfo)
    suspend fun stopVideoView()
    /**
     * The default returns null, meaning there are no stats to report.
     */
    suspend fun sampleVideoQuality(now: Long): String? = null
    suspend fun setVideoQuality(profile: VideoProfile, auto: Boolean) = Unit
    /**
     * error() throws IllegalStateException unless a transport overrides this method.
     */
    suspend fun publishProgramAudio(audioSource: String = "USB"): String = error("Program Audio is unavailable")
    val dedicatedProgramAudioSupported: Boolean
        get() = false
    suspend fun publishUsbProgramAudio(input: UsbProgramAudioInput): String =
        error("USB Program Audio is unavailable")
    suspend fun stopProgramAudio(notify: Boolean = true) = Unit
    fun requestMainVideo(producerId: String)
    fun invalidateVideoWatch()

    // Transports without video TX routing ignore both by default.
    fun updateVideoPublishMode(mode: VideoPublishMode) = Unit
    fun updateVideoTxSelection(mode: VideoTxRoutingMode, selectedVideoTxChannelIds: Set<String>) = Unit
}
