/*
 * Groups a video profile with the bitrate, frame rate and scale factor chosen for encoding.
 */
package pl.meldador.intercom.video

data class VideoEncoding(val profile: VideoProfile, val bitrate: Int, val fps: Int, val scale: Double)
