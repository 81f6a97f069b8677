/*
 * Tests how video published by other clients is shown. This covers the stage picking a source, the
 * fullscreen view with its pin and close, a main video set by an admin, per-channel auto video,
 * lifecycle pauses and recovery after a dropped socket. watchingOla is the shared start: ada
 * listens on channel 2, the peer publishes a camera there, and the stage selects it. Assertions
 * read shared state, the renderer metrics kept by VideoRenderers, the SurfaceViewRenderer views
 * actually in the window and the server's record of each client.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.SurfaceViewRenderer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.meldador.intercom.R
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.video.VideoRenderers
import pl.meldador.intercom.video.VideoViewMode
import pl.meldador.intercom.video.effectiveVideoTxChannels
import pl.meldador.intercom.video.quickVideoLabel

/** Watching ola's video: the stage follows it, the fullscreen view, pin and close, main video, auto video per channel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoWatchTest : ScreenTestBase() {
    /** The stage's fullscreen entry: the screen's first button with neither text nor a description (R has no id to label it). */
    private fun openFullscreen() = compose.onAllNodes(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription),
    )[0].performClick()

    /**
     * True while the fullscreen view's close control is on screen.
     */
    private fun fullscreenShown() = compose.onAllNodes(hasContentDescription(text(R.string.vu_close_view))).fetchSemanticsNodes().isNotEmpty()

    /** On air with ada listening to channel 2, where ola publishes a camera that the stage watches; returns its producer id. */
    private fun watchingOla(): String {
        onAir()
        peer.join("2")
        // Index 0 is the listen chip for Kamery.
        compose.onAllNodesWithText("Kamery")[0].performClick()
        await { state.listeningChannels == setOf("2") && peer.seesListening("ada", "2") }
        val producer = peer.publishVideo("2")
        // An empty watch status means the stand-in accepted the SFU_CONSUME of the video.
        await { state.video.selectedProducerId == producer && state.video.watchStatus.isEmpty() }
        return producer
    }

    /** The WebRTC renderers on the screen. */
    private fun renderers(): List<SurfaceViewRenderer> {
        // Waits for idle so the view tree matches the latest composition before it is walked.
        compose.waitForIdle()
        // A depth-first walk from the decor view that lists each view before its children; only
        // ViewGroups recurse.
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
        return walk(compose.activity.window.decorView).filterIsInstance<SurfaceViewRenderer>()
    }

    @Test
    fun theStageFollowsTheLiveVideoAndTheFullscreenViewPinsAndClosesIt() {
        val producer = watchingOla()
        shows("ola cam")
        // The stage draws it through a renderer on the remote bridge, built again for a new EGL context.
        await { VideoRenderers.remote.metrics().attachedSinks == 1 }
        val first = renderers().single()
        // Setting the context again must produce a different single renderer, still with one sink
        // attached.
        VideoRenderers.configureContext(VideoRenderers.contextProvider)
        await { renderers().singleOrNull().let { it != null && it !== first } && VideoRenderers.remote.metrics().attachedSinks == 1 }

        // Selecting Kamery for talk gives the fullscreen PTT a channel to talk on.
        compose.onAllNodesWithText("Kamery")[1].performClick()
        openFullscreen()
        await { fullscreenShown() }
        // Its PTT latches talk as the stage's does.
        click("PTT")
        await { state.latchGlobal && peer.seesTalking("ada", "2") }
        click("PTT")
        await { !state.latchGlobal }
        clickDescribed(text(R.string.fullscreen_close))
        await { !fullscreenShown() }

        openFullscreen()
        await { fullscreenShown() }
        // The pin is the only toggleable node in the fullscreen view.
        compose.onNode(isToggleable()).performClick()
        await { state.video.mode == VideoViewMode.PINNED }
        // The first close drops the pin; the auto pick stays, and a second close hides it too.
        clickDescribed(text(R.string.vu_close_view))
        await { state.video.mode == VideoViewMode.AUTO && state.video.selectedProducerId == producer }
        clickDescribed(text(R.string.vu_close_view))
        await { state.video.selectedProducerId == null && !fullscreenShown() }
        shows(text(R.string.listen_section))
        // With nothing shown, no sink stays attached to the remote bridge.
        await { VideoRenderers.remote.metrics().attachedSinks == 0 }
    }

    @Test
    fun theOwnCameraShowsAsAPictureInPictureOverTheWatchedVideoAndBothComeBackAfterAReconnect() {
        val producer = watchingOla()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // One camera with default characteristics is enough to start capture.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        compose.onAllNodesWithText("Kamery")[1].performClick()
        await { state.effectiveVideoTxChannels == listOf("2") }
        compose.onNode(hasText(state.quickVideoLabel)).performClick()
        await { state.video.captureActive }
        // The self-preview and thumbnail controls are found by their click-action label, not by
        // text.
        compose.onNode(hasClickLabel(text(R.string.video_self_preview))).performClick()
        await { compose.onAllNodes(hasClickLabel(text(R.string.video_self_thumbnail))).fetchSemanticsNodes().isNotEmpty() }
        await { VideoRenderers.local.metrics().attachedSinks == 1 }

        // After a dropped connection both go out and come in again.
        val ada = { server.clients.values.singleOrNull { it.account.username == "ada" } }
        // Code 1001 closes ada's server-side socket as a dropped connection.
        ada()!!.socket.close(1001, "dropped")
        await { state.connectionStatus != ConnectionStatus.WEBRTC_CONNECTED }
        // After reconnecting, the server again lists one video for ada and a consumer for the
        // peer's producer.
        await { ada()?.let { it.videos.size == 1 && producer in it.consumers.values } == true }
    }

    /**
     * Matches nodes whose OnClick action carries exactly the given label.
     */
    private fun hasClickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrNull(SemanticsActions.OnClick)?.label == label
    }

    @Test
    fun theStageFollowsWhoTalksOnTheChannel() {
        watchingOla()
        // A third client joins channel 2 and publishes a second video there.
        val ela = Peer("ela").apply { join("2") }
        val elaVideo = ela.publishVideo("2")
        await { state.video.sources.any { it.producerId == elaVideo } }
        ela.talk("2")
        // Once that client talks, the stage switches to its video.
        await { state.video.selectedProducerId == elaVideo }
        // This extra client is closed by the test itself.
        ela.client.close()
    }

    @Test
    fun anAdminPicksFromPresenceSetsTheMainVideoForEveryoneAndClearsIt() {
        val producer = watchingOla()
        // The top bar's entry; the stage with a video shows one too.
        compose.onAllNodes(hasContentDescription(text(R.string.presence_content_description)))[0].performClick()
        click(text(R.string.users))
        // Picking a user's video by hand puts the stage in MANUAL mode on that producer.
        clickDescribed(text(R.string.video_watch_user, "ola"))
        await { state.video.mode == VideoViewMode.MANUAL && state.video.selectedProducerId == producer }

        clickDescribed(text(R.string.video_set_main_user, "ola"))
        // Both the peer's SFU_MAIN_VIDEO_CHANGED and the local state must name the producer.
        await { peer.messages.any { it.optString("type") == "SFU_MAIN_VIDEO_CHANGED" && it.optString("producerId") == producer } }
        await { state.video.mainProducerId == producer }

        // The stage lies under the open sheet; its fullscreen entry still takes the tap.
        openFullscreen()
        shows(text(R.string.video_main_prefix, "ola cam"))
        // Clearing the main video leaves the manual selection in place.
        click(text(R.string.video_clear_main))
        await { state.video.mainProducerId == null }
        assertEquals(producer, state.video.selectedProducerId)
    }

    @Test
    fun autoVideoOffOnAChannelStopsFollowingAndBadgesTheMissedVideoUntilRestored() {
        val producer = watchingOla()
        // A long press on the listen chip turns auto video off for channel 2 and drops the current
        // selection.
        compose.onAllNodesWithText("Kamery")[0].performTouchInput { longClick() }
        await { state.videoAutoOffChannels == setOf("2") && state.video.selectedProducerId == null }
        val missed = text(R.string.video_missed, "Kamery")
        await { compose.onAllNodes(hasContentDescription(missed)).fetchSemanticsNodes().isNotEmpty() }

        // Tapping the missed-video badge turns auto video back on and reselects the producer;
        // listening is unchanged.
        clickDescribed(missed)
        await { state.videoAutoOffChannels.isEmpty() && state.video.selectedProducerId == producer }
        assertEquals(setOf("2"), state.listeningChannels)

        // Off screen the video is not watched; back on screen it is again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        await { state.video.selectedProducerId == null }
        // Back to RESUMED, the same producer is selected again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await { state.video.selectedProducerId == producer }
    }
}
