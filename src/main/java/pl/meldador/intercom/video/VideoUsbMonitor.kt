/*
 * Declares starting, stopping and per-device permission requests for USB video.
 */
package pl.meldador.intercom.video

interface VideoUsbMonitor {
    fun start()
    fun stop()
    fun requestPermission(deviceId: String)
}
