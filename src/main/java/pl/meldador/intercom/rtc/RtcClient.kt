package pl.meldador.intercom.rtc

import org.json.JSONObject
import pl.meldador.intercom.model.AudioSettings

internal const val PROGRAM_AUDIO_BITRATE_BPS = 96_000
internal const val BUNDLED_AUDIO_PTIME_MS = 20
internal const val SPEECH_OPUS_MAX_PLAYBACK_RATE_HZ = 8_000

/**
 * Talk audio enables DTX; bundled and USB program audio never do.
 */
internal fun audioCodecOptions(
    profile: AudioEncodingProfile,
    settings: AudioSettings
): String = JSONObject()
    .put("opusStereo", false)
    .put("opusDtx", true)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", profile.bitrateBps)
    .put("opusPtime", profile.ptimeMs)
    .apply {
        // Speech enhancement caps decoder playback at 8 kHz.
        if (settings.speechEnhancement) {
            put("opusMaxPlaybackRate", SPEECH_OPUS_MAX_PLAYBACK_RATE_HZ)
        }
    }
    .toString()

internal const val USB_PROGRAM_AUDIO_STEREO_BITRATE_BPS = 128_000

/**
 * 128 kbps for stereo, 96 kbps for mono.
 */
internal fun usbProgramAudioBitrate(stereo: Boolean): Int =
    if (stereo) USB_PROGRAM_AUDIO_STEREO_BITRATE_BPS else PROGRAM_AUDIO_BITRATE_BPS

// Bundled audio uses mono Opus with FEC enabled and without DTX.
internal fun bundledAudioCodecOptions(): String = JSONObject()
    .put("opusStereo", false)
    .put("opusDtx", false)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", PROGRAM_AUDIO_BITRATE_BPS)
    .put("opusPtime", BUNDLED_AUDIO_PTIME_MS)
    .toString()

// Program audio shares the bundled-audio codec options.
internal fun programAudioCodecOptions(): String = bundledAudioCodecOptions()

internal fun usbProgramAudioCodecOptions(stereo: Boolean): String = JSONObject()
    .put("opusStereo", stereo)
    .put("opusDtx", false)
    .put("opusFec", true)
    .put("opusMaxAverageBitrate", usbProgramAudioBitrate(stereo))
    .put("opusPtime", BUNDLED_AUDIO_PTIME_MS)
    .toString()

/**
 * Missing array gives an empty set; entries are trimmed, blanks dropped, duplicates collapsed,
 * order kept.
 */
private fun JSONObject.stringSet(key: String): Set<String> {
    val array = optJSONArray(key) ?: return emptySet()
    val result = linkedSetOf<String>()
    for (i in 0 until array.length()) {
        array.optString(i).trim().takeIf(String::isNotBlank)?.let(result::add)
    }
    return result
}

/**
 * Absent or JSON null gives null instead of optBoolean's false default.
 */
private fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null
