/*
 * Watches the system default network and turns its changes into reconnect requests with growing,
 * jittered back-off delays. The network callback records the current default network, reports its
 * transport type through onActiveTransportChanged, and calls schedule, which keeps at most one
 * tracked reconnect coroutine in the given scope. Call start before schedule has any effect, call
 * connected after a successful connection to reset the back-off, and call stop to cancel pending
 * work and unregister.
 */
package pl.meldador.intercom.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlin.random.Random
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.model.ActiveNetworkTransport

// Time to let a newly reported default network settle before acting on it.
private const val DEFAULT_NETWORK_SETTLE_MS = 250L

class ConnectionManager(
    context: Context,
    private val scope: CoroutineScope,
    private val reconnect: (String) -> Unit,
    private val onDefaultNetworkChanged: (String) -> DefaultNetworkChangeAction = {
        DefaultNetworkChangeAction.RECONNECT_NOW
    },
    private val onActiveTransportChanged: (ActiveNetworkTransport?) -> Unit = {},
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // Back-off delays in milliseconds, indexed by attempt and capped at the last entry.
    private val delays = longArrayOf(500, 1000, 2000, 3000, 5000, 8000, 12000, 15000, 30000)
    // Counts reconnect attempts begun since the last connected call, and picks the delay in
    // schedule.
    private var attempt = 0
    private var reconnectJob: Job? = null
    // Written from network callbacks and read inside the settle coroutine.
    @Volatile
    private var defaultNetwork: Network? = null
    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previousNetwork = defaultNetwork
            defaultNetwork = network
            publishNetworkTransport(network)
            // The transport is published even for a repeat report of the same network, but a
            // repeat does not go on to trigger a reconnect.
            if (previousNetwork == network) return
            AjaLog.event(
                "NETWORK",
                "DEFAULT_AVAILABLE",
                "changed=${previousNetwork != null}",
            )
            // A new default network drops any pending back-off reconnect, and the settle coroutine
            // decides what follows.
            cancelScheduledReconnect()
            scope.launch {
                delay(DEFAULT_NETWORK_SETTLE_MS)
                // A newer network or a loss during the settle wait supersedes this one.
                if (defaultNetwork != network) return@launch
                when (onDefaultNetworkChanged("default network available/change")) {
                    DefaultNetworkChangeAction.RECONNECT_NOW ->
                        schedule("default network available/change", immediate = true)
                    // The callback chose to keep the current connection, so nothing is scheduled.
                    DefaultNetworkChangeAction.KEEP_CURRENT_AND_PROBE -> Unit
                }
            }
        }

        override fun onLost(network: Network) {
            // Losses of networks other than the recorded default are ignored.
            if (defaultNetwork != network) return
            defaultNetwork = null
            publishNetworkTransport(null)
            AjaLog.event("NETWORK", "DEFAULT_LOST")
            schedule("default network lost", immediate = true)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (network == defaultNetwork) publishCapabilitiesTransport(capabilities)
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                AjaLog.event("NETWORK", "CAPABILITIES", "internet=true validated=$validated")
            }
        }
    }

    fun start() {
        // Repeated calls return here, so the callback is registered only once.
        if (started) return
        started = true
        connectivity.registerDefaultNetworkCallback(callback)
        publishNetworkTransport(connectivity.activeNetwork)
    }

    @Synchronized
    fun connected() {
        attempt = 0
        cancelScheduledReconnect()
    }

    @Synchronized
    private fun cancelScheduledReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    @Synchronized
    fun schedule(reason: String, immediate: Boolean = false) {
        if (!started) return
        // A pending normal request absorbs later normal requests, while an immediate request
        // replaces it.
        if (reconnectJob?.isActive == true) {
            if (!immediate) return
            reconnectJob?.cancel()
            reconnectJob = null
        }
        // For example, attempt 2 gives a base of 2000, so delayMs falls in 1600..2400. From
        // attempt 8 on, the base stays at 30000, giving 24000..36000.
        val base = if (immediate) 0L else delays[minOf(attempt, delays.lastIndex)]
        // Back-off delay with +/-20% jitter.
        val delayMs = if (base == 0L) 0L else (base * Random.nextDouble(0.8, 1.2)).toLong()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            AjaLog.event(
                "LIFECYCLE",
                "RECONNECT_SCHEDULED",
                "in=${delayMs}ms attempt=${attempt + 1} reason=${reason.take(96)}",
            )
            delay(delayMs)
            // The counter rises only when the delay ends, so a job cancelled during its wait
            // leaves attempt unchanged.
            attempt++
            // The running attempt is no longer pending, so a failure inside it schedules the next one.
            synchronized(this@ConnectionManager) { if (reconnectJob === coroutineContext.job) reconnectJob = null }
            reconnect(reason)
        }
        // Tracked before it starts, as an immediate one may run at once.
        reconnectJob = job
        job.start()
    }

    @Synchronized
    fun stop() {
        started = false
        reconnectJob?.cancel()
        reconnectJob = null
        defaultNetwork = null
        publishNetworkTransport(null)
        // unregisterNetworkCallback throws when the callback is not registered, for example on
        // stop without start, and runCatching absorbs that.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }

    private fun publishNetworkTransport(network: Network?) {
        // A null network, or one whose capabilities are unavailable, publishes null.
        publishCapabilitiesTransport(network?.let(connectivity::getNetworkCapabilities))
    }

    private fun publishCapabilitiesTransport(capabilities: NetworkCapabilities?) {
        // The checks run in order, so a network reporting both Ethernet and Wi-Fi counts as
        // Ethernet. Unlisted transports map to null.
        onActiveTransportChanged(
            when {
                capabilities == null -> null
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    ActiveNetworkTransport.ETHERNET
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    ActiveNetworkTransport.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    cellularTransport()
                else -> null
            },
        )
    }

    private fun cellularTransport(): ActiveNetworkTransport = ActiveNetworkTransport.CELLULAR
}
