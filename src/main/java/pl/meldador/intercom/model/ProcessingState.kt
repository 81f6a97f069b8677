/*
 * Holds a snapshot of which audio processing is active, built from JSON by parse. From it the
 * class derives three things: whether the user must acknowledge processing, an order-insensitive
 * fingerprint string, and a consent bitmask. An unknown state always requires acknowledgement.
 */
package pl.meldador.intercom.model

import org.json.JSONObject

data class ProcessingState(
    val known: Boolean = false,
    val recordingActive: Boolean = false,
    val transcriptionActive: Boolean = false,
    val phraseCaptureActive: Boolean = false,
    val recordingChannels: List<String> = emptyList(),
    val phraseBufferTtlMs: Long = 0
) {
    /**
     * Acknowledgement is needed whenever the state is unknown or any processing flag is on. A
     * known state with all three flags false needs none.
     */
    val requiresAcknowledgement: Boolean
        get() = !known || recordingActive || transcriptionActive || phraseCaptureActive

    /**
     * Channels are sorted so states listing the same channels in different order give equal
     * strings, e.g. [b, a] and [a, b] both yield [a, b].
     */
    val fingerprint: String
        get() =
            "$known|$recordingActive|$transcriptionActive|$phraseCaptureActive|" +
                "${recordingChannels.sorted()}|$phraseBufferTtlMs"

    // Bit flags: 1 recording, 2 transcription, 4 phrase capture; 8 when the state is unknown.
    val consentScope: Int
        get() {
            // An unknown state returns only the unknown flag and ignores any active-processing
            // flags.
            if (!known) return ProcessingConsentPolicy.UNKNOWN
            var scope = 0
            if (recordingActive) scope = scope or ProcessingConsentPolicy.RECORDING
            if (transcriptionActive) scope = scope or ProcessingConsentPolicy.TRANSCRIPTION
            if (phraseCaptureActive) scope = scope or ProcessingConsentPolicy.PHRASE_CAPTURE
            return scope
        }

    companion object {
        fun parse(json: JSONObject): ProcessingState {
            // Only version exactly 1 can count as known, so a missing or other version marks the
            // state unknown even when known is true. A missing known field defaults to true.
            val known = json.optInt("version") == 1 && json.optBoolean("known", true)
            val recordingActive = json.optBoolean("recordingActive")
            val transcriptionActive = json.optBoolean("transcriptionActive")
            val phraseCaptureActive = json.optBoolean("phraseCaptureActive")
            // An absent array gives an empty list, and blank entries are dropped.
            val channels = json.optJSONArray("recordingChannels")
                ?.let { array -> (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() } }
                ?: emptyList()
            // A negative phraseBufferTtlMs is clamped to zero.
            return ProcessingState(
                known = known,
                recordingActive = recordingActive,
                transcriptionActive = transcriptionActive,
                phraseCaptureActive = phraseCaptureActive,
                recordingChannels = channels,
                phraseBufferTtlMs = json.optLong("phraseBufferTtlMs").coerceAtLeast(0)
            )
        }
    }
}

/**
 * True only when terms are accepted and processing is acknowledged; either one false blocks
 * transmission.
 */
val AppState.publicationTransmissionAllowed: Boolean
    get() = termsAccepted && processingAcknowledged
