// Stand-in for the device side that Robolectric's host leaves to its caller: the main looper kept running,
// requested services started, and NSD discovery answered with the stand-in server, as the OS would.
package standin.host

import android.app.Application
import android.app.Service
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

object AppHost {
    const val NSD_TYPE = "_ajaintercom._tcp."

    /** Runs the main looper for [ms] of both clocks. */
    fun pump(ms: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            pump()
        }
    }

    private val running = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Delivers every service start the app asked for since the last call, as the OS would: a running service
     * gets the intent in onStartCommand, another one is created first. Returns the services started so far.
     */
    fun startRequestedServices(app: Application): Map<String, ServiceController<out Service>> {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val current = running[name]?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            if (current != null) {
                // Always passes flags 0 and start id 1, where the OS gives each start of a service
                // a new start id.
                current.withIntent(intent).startCommand(0, 1)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name) as Class<Service>
                running[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
        }
        return running
    }

    /** A new app process for the next run (one per test): no services, no ViewModel factory holding the old app. */
    fun reset() {
        running.clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Answers the app's running NSD discovery and resolves with a service at [host]:[port]; false while no
     * discovery is running.
     */
    fun answerNsd(app: Application, name: String, host: String, port: Int, serverId: String): Boolean {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val listeners = nsd.getDiscoveryListeners(NSD_TYPE).orEmpty()
        if (listeners.isEmpty()) return false
        val found = NsdServiceInfo().apply {
            serviceName = name
            serviceType = NSD_TYPE
        }
        listeners.forEach { it.onServiceFound(found) }
        pump()
        val resolved = NsdServiceInfo().apply {
            serviceName = name
            serviceType = NSD_TYPE
            this.port = port
            hostAddresses = listOf(InetAddress.getByName(host))
            setAttribute("serverId", serverId)
        }
        nsd.getResolveListeners(found).orEmpty().forEach { it.onServiceResolved(resolved) }
        pump()
        return true
    }
}

/** NsdManager as Robolectric shadows it, plus the executor form of resolveService that API 33+ callers use. */
@Implements(NsdManager::class)
class ShadowNsdManagerWithExecutor : ShadowNsdManager() {
    @Implementation
    protected fun resolveService(serviceInfo: NsdServiceInfo, executor: Executor, listener: NsdManager.ResolveListener) {
        // Drops the executor. The listener is called the way the two-argument form calls it, not
        // on the given executor as NsdManager does.
        resolveService(serviceInfo, listener)
    }
}
