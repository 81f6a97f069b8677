/*
 * Checks how VideoPublishPolicy turns arming, publish mode, talking and sending into two answers.
 * desired(now) says whether video should go out, and runtime() gives the runtime state. An error
 * outranks both, and a fatal error also disarms and stops sending.
 */
package pl.meldador.intercom.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.video.VideoPublishMode.ALWAYS_ON
import pl.meldador.intercom.video.VideoPublishMode.FOLLOW_PTT
import pl.meldador.intercom.video.VideoRuntimeState.VIDEO_ARMED
import pl.meldador.intercom.video.VideoRuntimeState.VIDEO_ERROR
import pl.meldador.intercom.video.VideoRuntimeState.VIDEO_LIVE
import pl.meldador.intercom.video.VideoRuntimeState.VIDEO_OFF

@RunWith(RobolectricTestRunner::class)
class VideoPublishPolicyTest {
    /**
     * Pairs desired at time 0 with runtime, so one assertion checks both.
     */
    private fun VideoPublishPolicy.view() = desired(0) to runtime()

    @Test
    fun desiredFollowsArmingModeAndTalking() {
        val p = VideoPublishPolicy()
        p.setMode(ALWAYS_ON, 0)
        // Setting a mode alone does not arm, so ALWAYS_ON still gives false and VIDEO_OFF.
        assertEquals(false to VIDEO_OFF, p.view())
        p.arm(FOLLOW_PTT, 0)
        assertEquals(false to VIDEO_ARMED, p.view())
        p.setTalking(true, 0)
        p.setSending(true)
        // VIDEO_LIVE needs talking under FOLLOW_PTT and also setSending(true); before sending, the
        // state stops at VIDEO_ARMED.
        assertEquals(true to VIDEO_LIVE, p.view())
        p.arm(VideoPublishMode.OFF, 0)
        assertEquals(false to VIDEO_OFF, p.view())
        p.arm(FOLLOW_PTT, 0)
        // Talking survives the OFF in between, so desired is true again. Sending does not survive
        // it, so runtime stays VIDEO_ARMED.
        assertEquals(true to VIDEO_ARMED, p.view())
        p.setTalking(false, 0)
        p.setMode(ALWAYS_ON, 0)
        // Under ALWAYS_ON, desired no longer depends on talking.
        assertEquals(true, p.desired(0))
    }

    @Test
    fun errorOutranksStateAndFatalErrorDisarms() {
        val p = VideoPublishPolicy()
        p.arm(ALWAYS_ON, 0)
        p.fail("busy")
        // A non-fatal failure keeps the policy armed and keeps its message.
        assertEquals(Triple(VIDEO_ERROR, true, "busy"), Triple(p.runtime(), p.armed, p.error))
        p.arm(ALWAYS_ON, 0)
        // Arming again leaves the error state.
        assertEquals(VIDEO_ARMED, p.runtime())
        p.setSending(true)
        p.fail(" ", fatal = true)
        // A fatal failure with a blank message still leaves a non-blank error, and it clears both
        // armed and sending.
        assertEquals(listOf(VIDEO_ERROR, false, false, true), listOf(p.runtime(), p.armed, p.sending, p.error.isNotBlank()))
        p.clearError()
        // Once the error is cleared, the disarmed policy reports VIDEO_OFF.
        assertEquals(VIDEO_OFF, p.runtime())
    }
}
