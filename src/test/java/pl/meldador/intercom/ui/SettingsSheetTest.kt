/*
 * Drives the settings sheet once ada is on air and checks each control against AppState, against
 * what SessionStore persisted and, where it applies, against the activity window, the running
 * AudioEngine or the intents started. openSettings must run first in every test. The audio test
 * reads private fields by reflection to see the processing options the engine was started with.
 */
package pl.meldador.intercom.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.meldador.intercom.BuildConfig
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.ConnectionStatus
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.LatencyProfile
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.service.IntercomService

/** The settings sheet: behaviour, audio, internet access, language, legal pages and Logout. */
@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest : ScreenTestBase() {
    private fun openSettings() {
        onAir()
        clickDescribed(text(R.string.settings_content_description))
        // The account group heading is the sign that the sheet is open.
        shows(text(R.string.settings_group_account))
    }

    /**
     * Recursive: true when this view or any view below it has keepScreenOn set.
     */
    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsScreenOn() })

    @Test
    fun keepScreenAwakeAndOfflineAlarmPersistAndTheScreenStaysOn() {
        openSettings()
        click(text(R.string.keep_screen_awake))
        await { state.keepScreenAwake && SessionStore(app).loadIntercomState().keepAwake }
        // Lets composition apply the new state to the views before the window is inspected.
        compose.waitForIdle()
        assertTrue(compose.activity.window.decorView.keepsScreenOn())

        click(text(R.string.offline_alarm))
        // The offline alarm starts on, so one click turns it off both in state and in storage.
        await { !state.offlineBeepEnabled && !SessionStore(app).loadIntercomState().offlineBeepEnabled }

        click(text(R.string.keep_screen_awake))
        await { !state.keepScreenAwake && !SessionStore(app).loadIntercomState().keepAwake }
        compose.waitForIdle()
        assertFalse(compose.activity.window.decorView.keepsScreenOn())
    }

    @Test
    fun audioTogglesAndTheLatencyProfileReachTheService() {
        openSettings()
        // Each toggle is clicked once and compared with its value before the click, so the loop
        // holds whatever the defaults are.
        listOf<Pair<String, (AudioSettings) -> Boolean>>(
            text(R.string.echo_reduction) to { it.echoCancellation },
            text(R.string.noise_reduction) to { it.noiseSuppression },
            text(R.string.auto_gain) to { it.autoGainControl },
            "SPEECH" to { it.speechEnhancement },
            text(R.string.reliability_mode) to { it.reliabilityMode },
        ).forEach { (title, flag) ->
            val was = flag(state.audioSettings)
            click(title)
            await { flag(state.audioSettings) != was }
        }

        val latency = state.audioSettings.latencyProfile
        // Opens the latency choice by clicking the current one, shown as AUTO or as its ptime in
        // ms.
        click(if (latency == LatencyProfile.AUTO) "AUTO" else "${latency.ptimeMs} ms")
        click("40 ms")
        // Picking 40 ms selects the STABLE profile.
        await { state.audioSettings.latencyProfile == LatencyProfile.STABLE }
        // Clicking 40 ms, now the current choice, opens the list again so that AUTO can be picked.
        click("40 ms")
        click("AUTO")
        await { state.audioSettings.latencyProfile == LatencyProfile.AUTO }
        // After both changes the persisted audio settings must equal the live ones.
        await { SessionStore(app).loadIntercomState().audio == state.audioSettings }

        // The running engine takes the processing settings: it is started again, and the media with it.
        val engine = IntercomService::class.java.getDeclaredField("audioEngine").apply { isAccessible = true }.get(service())
        val option = AudioEngine::class.java.getDeclaredField("option").apply { isAccessible = true }
        // Polls until the media is connected again and the engine's options match the settings,
        // with speechEnhancement compared against the highpass filter option.
        await {
            val applied = option.get(engine) as MediaConstraintsOption?
            state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && applied != null &&
                with(state.audioSettings) { listOf(echoCancellation, noiseSuppression, autoGainControl, speechEnhancement) } ==
                with(applied) { listOf(audioProcessingEchoCancellation, audioProcessingNoiseSuppression, audioProcessingAutoGainControl, audioProcessingHighpassFilter) }
        }
    }

    @Test
    fun aPublicAddressSavedInTheSettingsGoesIntoTheRunningSession() {
        // With cloud status DISABLED on the server, the session starts with no secondary server.
        server.cloudStatus = "DISABLED"
        openSettings()
        assertFalse(state.hasSecondaryServer)
        click(text(R.string.internet_mode_public_address))
        type(text(R.string.public_address_or_ip), "localhost")
        type(text(R.string.port), "${server.port}")
        click(text(R.string.save_internet_access))
        await { state.hasSecondaryServer }
        val secondary = SessionStore(app).loadSession()?.secondaryServer
        // The saved secondary server holds the typed host and the primary server's port.
        assertEquals("localhost" to server.port, secondary?.host to secondary?.port)
        // The running session reaches the server there at once.
        IntercomRuntime.command(IntercomCommand.SetEndpointPreference(EndpointPreference.FORCE_NET))
        // Once FORCE_NET is set the session connects through the secondary endpoint, and
        // connectionDetail reports the typed host.
        await { state.activeEndpointRole == EndpointRole.SECONDARY && state.connectionStatus == ConnectionStatus.WEBRTC_CONNECTED && state.connectionDetail == "localhost" }
    }

    @Test
    fun legalPagesOpenInTheBrowserAndTheLanguageSwitches() {
        openSettings()
        click(text(R.string.publication_privacy))
        // nextStartedActivity takes this intent off the queue, so the next call sees the support
        // page.
        val privacy = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to BuildConfig.PRIVACY_URL_EN, privacy.action to privacy.dataString)
        click(text(R.string.publication_support))
        assertEquals(BuildConfig.SUPPORT_URL, shadowOf(app).nextStartedActivity.dataString)

        // finally resets the application locales, so a failed assertion cannot leave Polish set
        // for later tests.
        try {
            click(text(R.string.language_polish))
            assertEquals("pl", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        } finally {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun logoutFromTheSettingsClearsTheSessionAndShowsTheLogin() {
        openSettings()
        click(text(R.string.logout_stop))
        // Logout ends the login, shows the login screen again and removes the stored session.
        await { !state.loggedIn }
        shows(text(R.string.login_connect))
        assertNull(SessionStore(app).loadSession())
    }
}
