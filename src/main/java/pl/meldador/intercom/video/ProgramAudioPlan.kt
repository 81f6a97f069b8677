package pl.meldador.intercom.video

import pl.meldador.intercom.model.AudioInputSource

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

internal const val PROGRAM_AUDIO_USB = "USB"

internal const val PROGRAM_AUDIO_PHONE = "PHONE"

/**
 * Anything but the exact "PHONE", including null or "phone", falls back to USB.
 */
internal fun programAudioSourceFrom(value: String?): String =
    if (value == PROGRAM_AUDIO_PHONE) PROGRAM_AUDIO_PHONE else PROGRAM_AUDIO_USB

internal fun programAudioPlan(
    required: Boolean,
    audioSource: String,
    videoSourceType: String?,
    intercomInput: AudioInputSource,
    intercomInputReady: Boolean,
    dedicatedSupported: Boolean,
    usbInput: UsbProgramAudioInput?,
    usbProblem: String? = null,
): ProgramAudioPlan = when {
    // Branches are tried in order, so a phone source never needs USB capture video.
    !required || videoSourceType == null -> ProgramAudioPlan.None
    audioSource == PROGRAM_AUDIO_PHONE -> if (intercomInputReady) {
        ProgramAudioPlan.Shared(PROGRAM_AUDIO_PHONE)
    } else {
        ProgramAudioPlan.Unavailable("intercom_input_unavailable")
    }
    videoSourceType != "usb_capture" -> ProgramAudioPlan.Unavailable("video_not_usb")
    // Reuse the intercom input when it already carries USB/HDMI audio, before needing a dedicated
    // transport.
    intercomInput == AudioInputSource.USB_HDMI && intercomInputReady ->
        ProgramAudioPlan.Shared(PROGRAM_AUDIO_USB)
    !dedicatedSupported -> ProgramAudioPlan.Unavailable("server_without_program_transport")
    usbInput == null -> ProgramAudioPlan.Unavailable(usbProblem ?: "usb_audio_input_missing")
    else -> ProgramAudioPlan.DedicatedUsb(usbInput)
}

internal fun selectUsbAudioInput(
    candidates: List<UsbAudioCandidate>,
    videoProductName: String?,
): UsbAudioSelection {
    if (candidates.isEmpty()) return UsbAudioSelection.Missing
    val videoName = videoProductName.orEmpty().trim().lowercase()
    if (videoName.isNotEmpty()) {
        // Prefer the audio input whose product name matches the video device.
        val sameProduct = candidates.filter { videoName in it.productName.lowercase() }
        // Zero matches fall through to the single-candidate rule. Several matches stay Ambiguous
        // with no fallback.
        if (sameProduct.size == 1) {
            return UsbAudioSelection.Selected(sameProduct.single().id)
        }
        if (sameProduct.size > 1) return UsbAudioSelection.Ambiguous
    }
    return if (candidates.size == 1) {
        UsbAudioSelection.Selected(candidates.single().id)
    } else {
        UsbAudioSelection.Ambiguous
    }
}

internal fun usbCaptureFormat(
    sampleRates: IntArray,
    channelCounts: IntArray,
): UsbCaptureFormat {
    val rates = sampleRates.filter { it > 0 }
    val sampleRate = when {
        // Non-positive rates are dropped, and with none left 48000 is used. Otherwise [22050,
        // 32000] gives 32000.
        rates.isEmpty() || 48_000 in rates -> 48_000
        44_100 in rates -> 44_100
        else -> rates.max()
    }
    // No reported channel counts means stereo is assumed.
    val channels = if (channelCounts.isEmpty() || channelCounts.any { it >= 2 }) 2 else 1
    return UsbCaptureFormat(sampleRate, channels)
}
