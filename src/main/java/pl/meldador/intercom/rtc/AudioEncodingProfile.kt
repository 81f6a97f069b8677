/*
 * Outbound audio settings: resilience tier, encoder bitrate in bits per second, packet time in
 * milliseconds.
 */
package pl.meldador.intercom.rtc

data class AudioEncodingProfile(
    val tier: AudioResilienceTier,
    val bitrateBps: Int,
    val ptimeMs: Int
)
