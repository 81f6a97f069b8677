
/*
 * Checks which plan programAudioPlan picks for program audio. It gives None when audio isn't
 * required or video is null, Shared when an intercom input fits, DedicatedUsb otherwise, and
 * Unavailable with a reason code when neither works. The helper's defaults produce DedicatedUsb,
 * so each assertion overrides only the arguments it tests.
 */
package pl.meldador.intercom.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.AudioInputSource

@RunWith(RobolectricTestRunner::class)
class ProgramAudioPlanTest {
    private val usb = UsbProgramAudioInput(4, "Capture", Any())

    private fun plan(required: Boolean = true, source: String = "USB", video: String? = "usb_capture",
        input: AudioInputSource = AudioInputSource.DEVICE, ready: Boolean = true, dedicated: Boolean = true,
        usbInput: UsbProgramAudioInput? = usb, problem: String? = null) =
        programAudioPlan(required, source, video, input, ready, dedicated, usbInput, problem)

    @Test
    fun planPrefersSharedInputThenDedicatedUsbAndSaysWhyNot() {
        assertEquals(ProgramAudioPlan.None, plan(required = false))
        assertEquals(ProgramAudioPlan.None, plan(video = null))
        // "PHONE" passed through programAudioSourceFrom gives the shared plan even with a camera
        // video. The lower-case "phone" below gives video_not_usb instead.
        assertEquals(ProgramAudioPlan.Shared("PHONE"), plan(source = programAudioSourceFrom("PHONE"), video = "camera"))
        assertEquals(ProgramAudioPlan.Unavailable("intercom_input_unavailable"), plan(source = "PHONE", ready = false))
        assertEquals(ProgramAudioPlan.Unavailable("video_not_usb"), plan(source = programAudioSourceFrom("phone"), video = "camera"))
        assertEquals(ProgramAudioPlan.Shared("USB"), plan(input = AudioInputSource.USB_HDMI, dedicated = false))
        // This is the USB_HDMI case above with ready false, and the expected reason is
        // server_without_program_transport.
        assertEquals(ProgramAudioPlan.Unavailable("server_without_program_transport"), plan(input = AudioInputSource.USB_HDMI, ready = false, dedicated = false))
        assertEquals(ProgramAudioPlan.Unavailable("usb_audio_input_missing"), plan(usbInput = null))
        // A supplied problem replaces the generic usb_audio_input_missing reason.
        assertEquals(ProgramAudioPlan.Unavailable("no_permission"), plan(usbInput = null, problem = "no_permission"))
        assertEquals(ProgramAudioPlan.DedicatedUsb(usb), plan())
    }
}
