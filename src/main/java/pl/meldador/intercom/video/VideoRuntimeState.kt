/*
 * Lifecycle states of local video that the quick control reads.
 */
package pl.meldador.intercom.video

enum class VideoRuntimeState {
    VIDEO_OFF,
    VIDEO_ARMED,
    VIDEO_LIVE,
    VIDEO_ERROR,
}
