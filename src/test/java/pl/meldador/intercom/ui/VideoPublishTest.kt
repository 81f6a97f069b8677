/*
 * Tests publishing the phone camera: a CAM tap starts or stops it, and a long press opens the
 * video settings group. That group changes publish mode, routing and quality. Each test fakes the
 * cameras through Robolectric shadows, goes on air talking on channel 2 via onAirOnKamery, then
 * checks shared state, the persisted SessionStore and what the peer or the server has seen. Two
 * tests grant the camera permission before the tap; the other answers the permission request
 * itself with a denial.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.meldador.intercom.R
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.video.VideoProfile
import pl.meldador.intercom.video.VideoPublishMode
import pl.meldador.intercom.video.effectiveVideoTxChannels
import pl.meldador.intercom.video.ownVideoActive
import pl.meldador.intercom.video.quickVideoLabel
import standin.host.UsbHost

/** ada's phone camera through the CAM control and the video settings group, with "ola" watching channel 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoPublishTest : ScreenTestBase() {
    /** A back and a front camera, as the phone's CameraManager reports them. */
    private fun phoneCameras() {
        // Cameras 0 and 1 are registered with only LENS_FACING set.
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
    }

    /** ada on air, talking (and so sending video) on "Kamery", with ola listening there. */
    private fun onAirOnKamery() {
        phoneCameras()
        onAir()
        peer.join("2")
        // Index 1 is the talk chip; while video routing follows talk, selecting Kamery makes
        // channel 2 the video target.
        compose.onAllNodesWithText("Kamery")[1].performClick()
        await { state.effectiveVideoTxChannels == listOf("2") }
    }

    /**
     * The CAM control is found by the label the state currently gives it, so the lookup follows
     * label changes such as CAM OFF.
     */
    private fun cam() = compose.onNode(hasText(state.quickVideoLabel))

    /** The long press opens the settings scrolled to the video group. */
    private fun openVideoSettings() {
        // The long press also dismisses the first-use hint, which the first test then reads back
        // from SessionStore.
        cam().performTouchInput { longClick() }
        shows(text(R.string.video_publish_mode))
        compose.waitForIdle()
        compose.onNode(hasText(text(R.string.settings_video))).assertIsDisplayed()
    }

    /**
     * Any SFU_VIDEO_SOURCE_ADDED the peer ever received counts, whatever its producer.
     */
    private fun peerSawAnyVideo() = peer.messages.any { it.optString("type") == "SFU_VIDEO_SOURCE_ADDED" }

    @Test
    fun camTapPublishesTheCameraToTheListenerAndASecondTapStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        onAirOnKamery()
        cam().performClick()
        // Waits until a producer id exists and the peer sees that producer.
        await { state.video.ownProducerId?.let(peer::seesVideo) == true }
        val producer = state.video.ownProducerId!!

        // The first-use hint goes for good with the long press.
        shows(text(R.string.cam_long_press_hint))
        openVideoSettings()
        assertTrue(SessionStore(app).loadCamHintSeen())
        // liveCameraFront is set while capturing; the switch must flip it.
        val front = state.video.liveCameraFront!!
        click(text(R.string.camera_switch))
        await { state.video.liveCameraFront == !front }
        // Back leaves the settings for the main screen.
        compose.activity.onBackPressedDispatcher.onBackPressed()

        // Following talk, the video moves with the talk selection: ola no longer sees it.
        compose.onAllNodesWithText("Reżyseria")[1].performClick()
        compose.onAllNodesWithText("Kamery")[1].performClick()
        await { state.video.effectiveVideoChannelIds == listOf("1") && !peer.seesVideo(producer) }
        // A second CAM tap stops publishing.
        cam().performClick()
        await { !state.video.publishing }
    }

    @Test
    fun withoutCameraPermissionOrAVideoChannelNothingIsPublished() {
        onAirOnKamery()
        // Without the permission the tap requests CAMERA alone; answering DENIED sets a status
        // message instead of publishing.
        cam().performClick()
        // The user refuses the camera in the system's dialog.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        await { state.video.publishStatus == text(R.string.vs_camera_not_granted) }
        openVideoSettings()
        shows(text(R.string.vs_camera_not_granted))
        // USB news shows there too: a grabber whose access the user refused.
        val grabber = UsbHost.grabber()
        UsbHost.attach(app, grabber)
        await { state.video.usbDevices.isNotEmpty() }
        IntercomRuntime.command(IntercomCommand.RequestUsbVideoPermission(grabber.deviceName))
        UsbHost.answer(app, grabber, granted = false)
        shows(text(R.string.vs_usb_not_granted))

        // With the permission now granted, only the routing keeps video from going out:
        // independent mode with no channel picked has no target.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(text(R.string.video_routing_independent))
        await { state.videoTxRoutingMode == VideoTxRoutingMode.INDEPENDENT && state.effectiveVideoTxChannels.isEmpty() }
        shows(text(R.string.video_no_tx_selection))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // The tap then starts nothing locally and no video reaches the peer.
        cam().performClick()
        compose.waitForIdle()
        assertFalse(state.video.ownVideoActive || peerSawAnyVideo())
    }

    @Test
    fun publishModeRoutingAndQualityFromTheSettingsGroupReachTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        onAirOnKamery()
        cam().performClick()
        await { state.video.ownProducerId?.let(peer::seesVideo) == true }
        val producer = state.video.ownProducerId!!
        openVideoSettings()

        // Following PTT the video is paused while ada is silent; always on, it is resumed for ola.
        click(text(R.string.vc_mode_always))
        await {
            state.video.publishMode == VideoPublishMode.ALWAYS_ON &&
                peer.messages.lastOrNull { it.optString("producerId") == producer }?.optBoolean("paused") == false
        }
        // The periodic tick samples the live video's quality.
        shows(text(R.string.video_diagnostics))

        // In independent routing each channel is toggled on its own; picking Reżyseria first sends
        // the video to channel 1 only.
        click(text(R.string.video_routing_independent))
        click(text(R.string.video_tx_channel, "Reżyseria"))
        await { state.video.effectiveVideoChannelIds == listOf("1") && !peer.seesVideo(producer) }
        // Adding Kamery sends it to the peer again.
        click(text(R.string.video_tx_channel, "Kamery"))
        await { peer.seesVideo(producer) }
        // No channel picked: the video goes out nowhere until one is picked again.
        click(text(R.string.video_tx_channel, "Reżyseria"))
        click(text(R.string.video_tx_channel, "Kamery"))
        await { state.video.effectiveVideoChannelIds == emptyList<String>() && !peer.seesVideo(producer) }
        click(text(R.string.video_tx_channel, "Kamery"))
        await { peer.seesVideo(producer) }

        // The 720p option is saved as VideoProfile.HIGH.
        click("720p")
        await { SessionStore(app).loadVideoPublishSettings().profile == VideoProfile.HIGH }
        // The stream name reaches the store only after the save button is pressed.
        type(text(R.string.video_stream_name), "Stage left")
        click(text(R.string.save))
        await { SessionStore(app).loadVideoPublishSettings().displayName == "Stage left" }
        // The in-memory settings carry the same profile as the store.
        assertEquals(VideoProfile.HIGH, state.video.publishSettings.profile)

        // Off stops the video as the CAM tap does: no capture, nothing left on the server.
        click(text(R.string.vc_mode_off))
        // The server's record of ada's client must list no videos at all.
        await { !state.video.captureActive && server.clients.values.single { it.account.username == "ada" }.videos.isEmpty() }
        // The CAM label turns into CAM OFF once publishing stops.
        assertEquals("CAM OFF", state.quickVideoLabel)
    }
}
