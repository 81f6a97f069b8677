// The app's start here: the stand-in server, then the app as its host runs it under Robolectric
// (AjaIntercomApplication, MainActivity, the services it starts); saves a screenshot and prints the screen's text.
package standin.host

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.meldador.intercom.network.OrgDirectory
import pl.meldador.intercom.ui.MainActivity
import standin.server.Account
import standin.server.IntercomStandIn
import standin.server.Options

/**
 * `mvn -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` (see README). Options as system
 * properties: `start.screenshot` (PNG path, default target/start-screen.png), `start.seconds` (how long the app
 * runs before the snapshot, default 5).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManagerWithExecutor::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private lateinit var server: IntercomStandIn
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = IntercomStandIn(defaultOptions()).start()
            server.trustInThisJvm()
            System.setProperty(OrgDirectory.BASE_URL_PROPERTY, "https://localhost:${server.cloudPort}")
            AndroidKeyStoreStandIn.install()
            // RECORD_AUDIO is granted before the app starts, so the permission dialog a device
            // would show never appears.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }

        override fun after() = server.close()
    }).around(compose)

    @Test
    fun run() {
        val until = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        var answered = false
        while (System.currentTimeMillis() < until) {
            AppHost.startRequestedServices(app)
            if (!answered) answered = AppHost.answerNsd(app, server.options.displayName, server.options.host, server.port, server.edgeId)
            AppHost.pump(50)
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The screenshot is the decor view drawn into a bitmap, not a capture of the device
        // screen, so system bars and other windows are absent.
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot") ?: "target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Screen text:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ) + node.children.flatMap(::texts)

    private fun defaultOptions() = Options(
        accounts = listOf(
            Account("ada", "ada-pass", "admin", setOf("1", "2"), setOf("1", "2", "3")),
            Account("ola", "ola-pass", talk = setOf("2"), listen = setOf("2", "3")),
        ),
        orgCode = "studio-a",
    )
}
