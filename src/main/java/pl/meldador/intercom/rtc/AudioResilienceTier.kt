/*
 * Tiers run from highest to lowest bitrate; encodingProfile relies on that order to pick the last
 * tier covering its bitrate.
 */
package pl.meldador.intercom.rtc

enum class AudioResilienceTier(val bitrateBps: Int) {
    NORMAL(24_000),
    DEGRADED(16_000),
    EMERGENCY(12_000);
}
