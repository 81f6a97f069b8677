
/*
 * Checks the order in which selectUvcCaptureMode prefers UVC capture modes, one rule per
 * assertion. Unusable modes are dropped and 3840x2160 is capped out. Then size, frame rate, MJPEG
 * over YUY2 and nearness to 1920x1080 decide, in that order.
 */
package pl.meldador.intercom.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.video.UvcPixelFormat.MJPEG
import pl.meldador.intercom.video.UvcPixelFormat.YUY2

@RunWith(RobolectricTestRunner::class)
class UvcVideoSourceTest {
    @Test
    fun captureModeRanksSizeCapThenListedSizeThenFpsThenMjpegThenNearest1080p() {
        fun m(f: UvcPixelFormat, w: Int, h: Int, fps: Int) = UvcCaptureMode(f, w, h, fps)
        fun pick(vararg modes: UvcCaptureMode) = selectUvcCaptureMode(modes.toList())
        // A zero width or a zero frame rate makes a mode unusable, and with no mode left the
        // result is null.
        assertEquals(null, pick(m(MJPEG, 0, 1080, 30), m(MJPEG, 1920, 1080, 0)))
        assertEquals(m(YUY2, 1280, 720, 30), pick(m(MJPEG, 3840, 2160, 30), m(YUY2, 1280, 720, 30)))
        // 1600x900 at 30 fps still loses to 1280x720 at 5 fps, so size ranks ahead of frame rate.
        assertEquals(m(YUY2, 1280, 720, 5), pick(m(MJPEG, 1600, 900, 30), m(YUY2, 1280, 720, 5)))
        assertEquals(m(YUY2, 1920, 1080, 60), pick(m(MJPEG, 1920, 1080, 25), m(YUY2, 1920, 1080, 60)))
        assertEquals(m(MJPEG, 1920, 1080, 30), pick(m(YUY2, 1920, 1080, 30), m(MJPEG, 1920, 1080, 30)))
        // With format and rate equal, 1600x900 beats 800x600 as the one nearer 1080p.
        assertEquals(m(MJPEG, 1600, 900, 30), pick(m(MJPEG, 800, 600, 30), m(MJPEG, 1600, 900, 30)))
    }
}
