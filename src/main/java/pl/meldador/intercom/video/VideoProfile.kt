/*
 * Each profile bundles a capture resolution, frame rate and target bitrate.
 */
package pl.meldador.intercom.video

enum class VideoProfile(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    LOW(640, 360, 15, 350_000),
    MEDIUM(960, 540, 20, 800_000),
    HIGH(1280, 720, 30, 1_500_000),
    FULL_HD(1920, 1080, 30, 2_800_000),
}
