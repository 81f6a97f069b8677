/*
 * Lists two pixel formats, MJPEG and YUY2, with no other data.
 */
package pl.meldador.intercom.video

enum class UvcPixelFormat { MJPEG, YUY2 }
