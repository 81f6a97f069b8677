/*
 * Describes one camera capture mode: pixel format, frame size and frame rate.
 */
package pl.meldador.intercom.video

internal data class UvcCaptureMode(val format: UvcPixelFormat, val width: Int, val height: Int, val fps: Int)
