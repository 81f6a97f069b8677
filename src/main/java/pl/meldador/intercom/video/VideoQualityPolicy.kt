/*
 * Picks the video profile, bitrate and frame rate for a sender and adjusts them from periodic
 * statistics. The level is a step index into bitrates, where each profile in profiles owns two
 * steps, and steps 8 and 9 keep the last profile at lower frame rates. observe smooths each
 * sample, decides whether to propose a step down (worse quality) or up, and returns that proposal
 * without changing step. The step changes only through commit, which also clears the measurement
 * counters so the next decision starts fresh. In fixed-resolution mode observe always returns null
 * and encoding always uses maximum.
 */
package pl.meldador.intercom.video

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class VideoQualityPolicy(
    source: VideoSourceFormat,
    val maximum: VideoProfile,
    val auto: Boolean,
    now: Long,
) {
    var source: VideoSourceFormat = source
    val mode = VideoQualityMode.fromLegacy(auto)
    /**
     * With auto off, the step is the higher-bitrate step of maximum's profile.
     */
    var step: Int = if (auto) firstStep() else profiles.indexOf(maximum) * 2
        private set
    var reason: String = "initial"
        private set
    var state: String = if (auto) "starting" else "fixed-resolution"
    var direction: String = "hold"
        private set
    private var changedAt = now
    private var badCount = 0
    private var goodSince: Long? = null
    private var smoothed: VideoQualityMetrics? = null

    val degradationPreference: String
        get() = if (mode == VideoQualityMode.ADAPTIVE) "maintain-framerate" else "maintain-resolution"

    /**
     * The result is always even, so it lands on the higher-bitrate step of the chosen profile.
     * observe treats it as the ceiling for recovery.
     */
    fun firstStep(): Int {
        val startProfile = profiles.indexOf(maximum).coerceAtLeast(0)
        var sourceProfile = startProfile
        // Move down to the smallest profile the source resolution still fits into.
        if (source.width > 0 && source.height > 0) {
            while (sourceProfile < profiles.lastIndex) {
                val next = profiles[sourceProfile + 1]
                if (max(source.width, source.height) <= next.width &&
                    min(source.width, source.height) <= next.height
                ) {
                    sourceProfile++
                } else {
                    break
                }
            }
        }
        return sourceProfile * 2
    }

    fun encoding(index: Int = step): VideoEncoding {
        val profile =
            if (mode == VideoQualityMode.FIXED_RESOLUTION) {
                maximum
            } else {
                // Index 8 or 9 gives 4 or 4, which is coerced to profiles.lastIndex, so both reuse
                // the last profile with a lower bitrate and frame rate.
                profiles[(index / 2).coerceAtMost(profiles.lastIndex)]
            }
        val requestedFps =
            when {
                !auto -> maximum.fps
                index == 8 -> 20
                index == 9 -> 15
                else -> 30
            }
        // A null or non-positive source rate falls back to the requested rate. Otherwise the
        // source rate is rounded and at least 1, so the encoder never asks for more frames than
        // the source gives.
        val sourceFps = source.fps?.takeIf { it > 0.0 }?.roundToInt()?.coerceAtLeast(1) ?: requestedFps
        return VideoEncoding(
            profile = profile,
            bitrate = bitrates[index],
            fps = min(requestedFps, sourceFps),
            scale =
                max(
                    1.0,
                    max(
                        max(source.width, source.height).toDouble() / profile.width,
                        min(source.width, source.height).toDouble() / profile.height,
                    ),
                ),
        )
    }

    fun resetMeasurements() {
        badCount = 0
        goodSince = null
        smoothed = null
    }

    fun commit(
        next: Int,
        now: Long,
        cause: String,
    ) {
        // A higher index means lower quality, so a larger next is recorded as a step down.
        direction = if (next > step) "down" else "up"
        step = next
        changedAt = now
        reason = cause
        state = if (direction == "down") "degraded" else "recovering"
        resetMeasurements()
    }

    private fun cause(m: VideoQualityMetrics): String? {
        val current = encoding()
        val cpuLimited = m.limitation == "cpu"
        val encoderSlow = (m.fps ?: Double.POSITIVE_INFINITY) < current.fps * 0.7
        // At 30 fps the encoder counts as slow below 21 fps, and the time threshold is about 28.3
        // encodeMs. A "cpu" limitation alone is enough.
        if (cpuLimited || (encoderSlow && (m.encodeMs ?: 0.0) > 850.0 / current.fps)) return "encoder-cpu"

        val congested =
            (m.available ?: Double.POSITIVE_INFINITY) < current.bitrate * 0.85 ||
                (m.loss ?: 0.0) > 0.04 ||
                (m.delay ?: 0.0) > 0.15 ||
                (m.limitation == "bandwidth" && (encoderSlow || (m.target ?: Double.POSITIVE_INFINITY) < current.bitrate * 0.8)) ||
                ((m.rtt ?: 0.0) > 0.6 && (encoderSlow || (m.loss ?: 0.0) > 0.02))
        return if (congested) "network-congestion" else null
    }

    fun observe(
        m: VideoQualityMetrics,
        now: Long,
    ): Pair<Int, String>? {
        if (mode == VideoQualityMode.FIXED_RESOLUTION) return null
        // Only an exact 0.0 counts here. A null sourceFps falls through to the normal checks.
        if (m.sourceFps == 0.0) {
            state = "source-limited"
            reason = "source-not-delivering"
            resetMeasurements()
            return null
        }
        // Exponential moving average weighted 35% towards the newest sample.
        fun ema(
            value: Double?,
            previous: Double?,
        ): Double? = value?.let { current -> previous?.let { current * 0.35 + it * 0.65 } ?: current }

        val previous = smoothed
        val values =
            m.copy(
                available = ema(m.available, previous?.available),
                loss = ema(m.loss, previous?.loss),
                rtt = ema(m.rtt, previous?.rtt),
                fps = ema(m.fps, previous?.fps),
                encodeMs = ema(m.encodeMs, previous?.encodeMs),
                delay = ema(m.delay, previous?.delay),
                target = ema(m.target, previous?.target),
            )
        smoothed = values

        cause(m)?.let { cause ->
            goodSince = null
            // A downgrade needs three raw samples in a row with a cause, plus a smoothed sample
            // that still shows one, so a single spike cannot trigger it.
            if (++badCount < 3 || cause(values) == null) return null
            if (now - changedAt < 6_000) return null
            var next = (step + 1).coerceAtMost(9)
            if (cause == "encoder-cpu") {
                val sameProfile = encoding().profile
                // For CPU trouble, a lower bitrate at the same resolution would not help, so this
                // skips to the next profile. For example, step 2 goes to 4. Steps 8 and 9 are
                // still reachable one at a time.
                while (next < 8 && encoding(next).profile == sameProfile) next++
            }
            return if (next == step) null else next to cause
        }
        badCount = 0

        // Without positive fps or bitrate there is nothing to judge, so the policy holds without
        // counting the sample as good.
        if (!((m.fps ?: 0.0) > 0.0) && !((m.bitrate ?: 0.0) > 0.0)) {
            goodSince = null
            state = "holding"
            return null
        }
        val healthy =
            cause(values) == null &&
                (m.loss ?: 0.0) < 0.01 &&
                (m.rtt ?: 0.0) < 0.3 &&
                m.limitation !in listOf("cpu", "bandwidth")
        if (!healthy) {
            goodSince = null
            state = "holding"
            return null
        }
        if (step <= firstStep()) {
            goodSince = null
            state = "stable"
            return null
        }

        val nextBitrate = bitrates[step - 1]
        // Recovery needs headroom above the next bitrate. From step 3 that is 1,500,000 × 1.25 +
        // 64,000 = 1,939,000.
        if ((m.available ?: Double.POSITIVE_INFINITY) < nextBitrate * 1.25 + 64_000) {
            goodSince = null
            return null
        }
        if (goodSince == null) goodSince = now
        // The good period must last 30,000 and the last change must be 45,000 old, both in the
        // units of now. This is much slower than the 6,000 gap for going down.
        if (now - goodSince!! < 30_000 || now - changedAt < 45_000) {
            state = "recovery-wait"
            return null
        }
        return step - 1 to "stable-headroom"
    }

    companion object {
        val profiles =
            listOf(
                VideoProfile.FULL_HD,
                VideoProfile.HIGH,
                VideoProfile.MEDIUM,
                VideoProfile.LOW,
            )
        /**
         * Ten entries, so steps run from 0 to 9, two per profile plus the two extra frame-rate
         * steps.
         */
        val bitrates = listOf(2_800_000, 1_800_000, 1_500_000, 1_000_000, 800_000, 500_000, 350_000, 200_000, 160_000, 120_000)
    }
}
