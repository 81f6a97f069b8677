package pl.meldador.intercom.model

/** Bieżący fragment transkrypcji na żywo. */
data class LiveTranscript(
    val phraseId: String,
    val sourceUserId: String,
    val displayName: String,
    val channelIds: List<String>,
    val text: String,
    val revision: Long,
    val updatedAtMs: Long,
)
