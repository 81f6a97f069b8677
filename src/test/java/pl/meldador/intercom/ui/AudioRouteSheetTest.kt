/*
 * Checks through the Compose screen that the quick audio sheet changes the output route and input
 * source the service uses. The test reports a wired headset (id 1) and a speaker (id 2) as
 * communication devices, and a built-in mic (3) and a USB device (4) as inputs. It then goes on
 * air, taps through the sheet and waits on IntercomRuntime state.
 */
package pl.meldador.intercom.ui

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.device
import pl.meldador.intercom.model.AudioInputSource

/** The quick audio sheet picks the output route and the input source the service uses. */
@RunWith(RobolectricTestRunner::class)
class AudioRouteSheetTest : ScreenTestBase() {
    @Test
    fun choosesTheOutputRouteAndTheInputSource() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setAvailableCommunicationDevices(
            listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)),
        )
        audio.setInputDevices(
            listOf(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 3, source = true), device(AudioDeviceInfo.TYPE_USB_DEVICE, 4, source = true)),
        )
        onAir()
        // Left to itself the service prefers the wired headset.
        await { state.selectedAudioRouteId == "1" && state.usbAudioInputAvailable }

        clickDescribed(text(R.string.audio_quick_title))
        click(text(R.string.audio_device_phone_speaker))
        await { state.selectedAudioRouteId == "2" && state.audioRouteReady }
        // Read from AudioManager itself, so the choice has to reach the platform's communication
        // device, not just the app state.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, app.getSystemService(AudioManager::class.java).communicationDevice?.type)

        clickDescribed(text(R.string.audio_quick_title))
        // substring = true because the row's text only needs to contain the USB/HDMI label.
        compose.onNode(hasText(text(R.string.audio_input_usb_hdmi), substring = true)).performClick()
        await { state.audioInputSource == AudioInputSource.USB_HDMI && state.audioInputReady }
    }
}
