/*
 * Shuts down the service's video first, then its RTC connection.
 */
package pl.meldador.intercom.service

internal suspend fun IntercomService.closeVideoAndRtc() {
    video.close()
    rtc.close()
}
