package pl.meldador.intercom.video

/**
 * The decision for what broadcast audio rides under the program video.
 */
sealed interface ProgramAudioPlan {
    /** No broadcast audio path at all. */
    data object None : ProgramAudioPlan

    /**
     * Ride the SAME WebRTC audio source as the call.
     */
    data class Shared(val audioSource: String) : ProgramAudioPlan

    /** Dedicated USB audio input alongside the video. */
    data class DedicatedUsb(val input: UsbProgramAudioInput) : ProgramAudioPlan

    /**
     * A dedicated program audio input was wanted but could not be honoured;
     * [reason] tells why.
     */
    data class Unavailable(val reason: String) : ProgramAudioPlan
}
