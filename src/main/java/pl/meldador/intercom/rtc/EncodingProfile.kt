@file:JvmName("AudioEncodingProfileKt")

package pl.meldador.intercom.rtc

import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.LatencyProfile

/**
 * Builds the local outbound audio negotiation profile.
 *
 * The latency setting is the primary input. Reliability mode and an optional
 * advised tier may only lower the encoder bitrate; the reported tier is the
 * lowest tier whose bitrate still covers the chosen bitrate.
 */
internal fun AudioSettings.encodingProfile(
    advisedTier: AudioResilienceTier? = null
): AudioEncodingProfile {
    // AUTO becomes STANDARD here, so the later AUTO branch is never reached and AUTO uses
    // STANDARD's ptime.
    val latency = if (latencyProfile == LatencyProfile.AUTO) {
        LatencyProfile.STANDARD
    } else {
        latencyProfile
    }
    val latencyTier = when (latency) {
        LatencyProfile.LOW,
        LatencyProfile.STANDARD,
        LatencyProfile.AUTO -> AudioResilienceTier.NORMAL
        LatencyProfile.STABLE -> AudioResilienceTier.DEGRADED
        LatencyProfile.EMERGENCY,
        LatencyProfile.EXTREME -> AudioResilienceTier.EMERGENCY
    }
    // Int.MAX_VALUE removes an input from the minimum. latencyTier always supplies a real bitrate.
    // Example: LOW with reliability mode and EMERGENCY advised gives min(24000, 16000, 12000) =
    // 12000.
    val bitrateBps = minOf(
        latencyTier.bitrateBps,
        if (reliabilityMode) AudioResilienceTier.DEGRADED.bitrateBps else Int.MAX_VALUE,
        advisedTier?.bitrateBps ?: Int.MAX_VALUE
    )
    return AudioEncodingProfile(
        tier = AudioResilienceTier.entries.last { bitrateBps <= it.bitrateBps },
        bitrateBps = bitrateBps,
        ptimeMs = latency.ptimeMs
    )
}
