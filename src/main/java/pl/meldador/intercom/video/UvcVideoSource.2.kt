package pl.meldador.intercom.video

/**
 * Ranks by: not over 1080p pixels, listed size, fps near 30 (25 fps scores 500, 60 scores 30),
 * then MJPEG. Null if no mode is positive.
 */
fun selectUvcCaptureMode(modes: List<UvcCaptureMode>): UvcCaptureMode? {
    val candidates = modes.filter { it.width > 0 && it.height > 0 && it.fps > 0 }.distinct()
    if (candidates.isEmpty()) return null
    val preferredSizes = listOf(1920 to 1080, 1280 to 720, 640 to 480)
    // 2073600 is the pixel count of 1920 × 1080
    return candidates.minWithOrNull(compareBy(
        { if (it.width.toLong() * it.height > 2073600L) 1L else 0L },
        { preferredSizes.indexOf(it.width to it.height).let { i -> if (i < 0) preferredSizes.size else i } },
        { if (it.fps >= 30) it.fps - 30L else (30 - it.fps).toLong() * 100L },
        { if (it.format == UvcPixelFormat.MJPEG) 0L else 1L },
        { kotlin.math.abs(it.width.toLong() * it.height - 2073600L) },
        { -(it.width.toLong() * it.height) },
    ))
}
