/*
 * Signs in through MainActivity by each route the login screen offers: LAN discovery, manual
 * address and password, organisation code and access link. It also covers the microphone prompt,
 * the Polish locale and resuming a stored session. Unlike ScreenTestBase it stores no session by
 * default: the rule reads the test method's name to skip the microphone grant or to store ada's
 * session, so those tests depend on their name prefixes. Every test ends with services closed and
 * the server shut down.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.meldador.intercom.R
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.LINK_SECRET
import pl.meldador.intercom.network.OrgDirectory
import pl.meldador.intercom.network.startStandIn
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.service.IntercomService
import pl.meldador.intercom.service.closeMedia
import standin.host.AndroidKeyStoreStandIn
import standin.host.AppHost
import standin.host.ShadowNsdManagerWithExecutor
import standin.server.IntercomStandIn

/** Every way to sign in, through MainActivity, against the stand-in server in-process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManagerWithExecutor::class])
class SignInTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: IntercomStandIn
    private val compose = createAndroidComposeRule<MainActivity>()


    /** Before the activity starts: the server, the host's trust and keystore, the microphone grant, a stored session. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            // Fresh global state and a reset host before each test.
            IntercomRuntime.replace(AppState())
            AppHost.reset()
            server = startStandIn()
            System.setProperty(OrgDirectory.BASE_URL_PROPERTY, "https://localhost:${server.cloudPort}")
            AndroidKeyStoreStandIn.install()
            // The prefix startWithoutMicrophone leaves RECORD_AUDIO ungranted, so renaming that
            // test changes its setup.
            if (!description.methodName.startsWith("startWithoutMicrophone")) {
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            }
            // The prefix nextStart stores a logged-in session for ada before the activity
            // launches, so the app resumes it.
            if (description.methodName.startsWith("nextStart")) {
                val edge = ServerConfig("127.0.0.1", server.port, edgeId = server.edgeId)
                val token = runBlocking { AuthRepository().login(edge, "ada", "ada-pass").token }
                SessionStore(app).saveSession(StoredSession(edge, token, "ada"))
            }
        }

        override fun finished(description: Description) {
            // Same order as in ScreenTestBase: closeMedia and destroy for each started service,
            // then the server closes.
            AppHost.startRequestedServices(app).values.forEach {
                (it.get() as? IntercomService)?.closeMedia()
                it.destroy()
            }
            server.close()
        }
    }).around(compose)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun click(label: String) = compose.onNode(hasText(label)).apply { runCatching { performScrollTo() } }.performClick()

    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * Waits for the label to appear, matching it as a substring.
     */
    private fun shows(label: String) {
        AppHost.await { compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Polls with startRequestedServices so the service the login asks for actually runs, then
     * waits for the listen section of the signed-in screen.
     */
    private fun signedIn() {
        AppHost.await {
            AppHost.startRequestedServices(app)
            IntercomRuntime.state.value.loggedIn && IntercomRuntime.state.value.connectionStatus.name == "WEBRTC_CONNECTED"
        }
        shows(text(R.string.listen_section))
    }

    /**
     * Switches to manual mode and fills address, port, user and password in that order; an empty
     * password is typed as empty text.
     */
    private fun signInManually(user: String, password: String) {
        click(text(R.string.mode_manual))
        type(text(R.string.server_address), "127.0.0.1")
        type(text(R.string.port), "${server.port}")
        type(text(R.string.user), user)
        type(text(R.string.password), password)
        click(text(R.string.login_connect))
    }

    @Test
    fun startWithoutMicrophoneRequestsItThenOffersTheSettings() {
        // The first click asks the system for the microphone, and the shadow activity records the
        // request.
        click(text(R.string.grant_microphone))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        // A second click, with the permission still not granted, leads to the settings
        // explanation.
        click(text(R.string.grant_microphone))
        shows(text(R.string.permission_settings_title))
        click(text(R.string.permission_open_settings))
        // The button opens the system's application details settings screen.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    @Config(qualifiers = "pl")
    fun polishShowsTheLoginScreenInPolish() {
        // Literal texts, so the check does not go through the app's resources.
        shows("Połącz")
        shows("Nazwa użytkownika")
    }

    @Test
    fun lanDiscoveryListsThePickedServerWithItsUsersAndSignsIn() {
        // Polls until answerNsd succeeds, announcing Studio at the loopback address, the server's
        // port and its edgeId.
        AppHost.await { AppHost.answerNsd(app, "Studio", "127.0.0.1", server.port, server.edgeId) }
        shows(text(R.string.found_server, "Studio"))
        // Searching again restarts discovery, so the service has to be answered a second time.
        click(text(R.string.search_again))
        AppHost.await { AppHost.answerNsd(app, "Studio", "127.0.0.1", server.port, server.edgeId) }
        shows(text(R.string.found_server, "Studio"))
        // The server's users come in a request of their own.
        shows("ola")
        // The server's user list is clicked to pick ola, so only the password needs typing.
        click("ola")
        type(text(R.string.password), "ola-pass")
        click(text(R.string.login_connect))
        signedIn()
        assertEquals("ola", IntercomRuntime.state.value.username)
    }

    @Test
    fun passwordSignInRefusesABlankFieldAndAWrongPassword() {
        // Three tries in a row: blank password, wrong password, then the right one, each giving
        // its own result on screen.
        signInManually("ada", "")
        shows(text(R.string.login_password_required))
        type(text(R.string.password), "wrong")
        click(text(R.string.login_connect))
        shows(text(R.string.login_auth_rejected))
        type(text(R.string.password), "ada-pass")
        click(text(R.string.login_connect))
        signedIn()
        // The permissions the server grants ada put her as a listener on channels 1, 2 and 3.
        assertEquals(setOf("1", "2", "3"), IntercomRuntime.state.value.permissions.filterValues { it.listen }.keys)
    }

    @Test
    fun organisationCodeSignsInAndAnUnknownOneIsRefused() {
        click(text(R.string.internet_mode_client_id))
        // Typing alone starts the lookup: the unknown message for nobody-here, the found message
        // for studio-a.
        type(text(R.string.client_id_label), "nobody-here")
        shows(text(R.string.org_code_unknown, "nobody-here"))
        type(text(R.string.client_id_label), "studio-a")
        shows(text(R.string.org_code_found, "studio-a"))
        type(text(R.string.user), "ada")
        type(text(R.string.password), "ada-pass")
        click(text(R.string.login_connect))
        signedIn()
    }

    @Test
    fun accessLinkSignsInOnce() {
        // The link holds the server's port and LINK_SECRET, and it signs in as ola, not as ada.
        type(text(R.string.login_scan_qr_hint), "https://127.0.0.1:${server.port}/join/$LINK_SECRET")
        click(text(R.string.login_scan_qr))
        signedIn()
        assertEquals("ola", IntercomRuntime.state.value.username)
    }

    @Test
    fun nextStartComesBackToTheRememberedSessionAndDisconnectLogsOut() {
        signedIn()
        // The service instance is kept so that after logout the test can check that it stopped
        // itself.
        val service = AppHost.startRequestedServices(app).getValue(IntercomService::class.java.name).get()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(IntercomService.NOTIFICATION_ID)
        // Fires the PendingIntent of the foreground notification's disconnect action.
        notification.actions.single { it.title == text(R.string.notification_disconnect) }.actionIntent.send()
        AppHost.await {
            AppHost.startRequestedServices(app)
            !IntercomRuntime.state.value.loggedIn
        }
        shows(text(R.string.login_connect))
        // Disconnecting from the notification also removes the stored session.
        assertNull(SessionStore(app).loadSession())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
