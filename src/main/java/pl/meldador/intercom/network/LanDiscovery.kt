/*
 * Finds intercom servers on the local network through Android NSD (DNS-SD) and publishes them as a
 * DiscoveryState flow. start() registers a default-network callback and opens a discovery cycle.
 * Each found service is resolved with up to three timed attempts, and after the last failure a
 * one-off raw mDNS query runs on a worker thread. A generation counter marks the current cycle, so
 * callbacks, timeouts and fallback results from an older cycle drop themselves. A main-looper
 * handler drives a watchdog that restarts discovery on a growing schedule while nothing is
 * resolved; a network change or retryNow() restarts with cleared results, and stop() tears
 * everything down back to Idle.
 */
package pl.meldador.intercom.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.text.Charsets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.LoginLog
import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.DiscoveryState

/**
 * Runs one discovery session at a time. Public entry points are synchronized on the instance,
 * while the result maps are concurrent because NSD callbacks and blocks posted to the main handler
 * both write them.
 */
class LanDiscovery(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Each system service is looked up inside runCatching, so a missing or throwing lookup leaves
     * the field null instead of failing construction; every use below checks for null.
     */
    private val nsdManager = runCatching {
        appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    }.getOrNull()
    private val wifiManager = runCatching {
        appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }.getOrNull()
    private val connectivity = runCatching {
        appContext.getSystemService(ConnectivityManager::class.java)
    }.getOrNull()

    /**
     * Resolved servers keyed by NSD service name, or by a raw: prefix plus serverId for raw mDNS
     * results; publishState() builds the visible list only from this map.
     */
    private val resolvedByServiceName = ConcurrentHashMap<String, DiscoveredServer>()
    /**
     * Services seen by onServiceFound but not yet resolved; an entry leaves when it resolves or is
     * lost, and every health tick retries all entries still here.
     */
    private val unresolvedByServiceName = ConcurrentHashMap<String, NsdServiceInfo>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Allows one raw mDNS fallback per round; reset at each new cycle, in stop(), and before each
     * batch of retries in retryUnresolved().
     */
    private val rawFallbackTried = AtomicBoolean(false)

    /** Bieżący cykl NSD. Każdy restart discovery podbija generację, dzięki czemu
     *  stare (już nieżywe) callbacki z wcześniejszego cyklu są ignorowane. */
    private val generation = AtomicLong(0)

    /**
     * Starts Idle; publishState() sets Searching or Found, a missing NsdManager sets Unavailable,
     * and stop() sets Idle again.
     */
    private val _state = MutableStateFlow<DiscoveryState>(DiscoveryState.Idle)
    val state: StateFlow<DiscoveryState> = _state

    /**
     * Non-null while a discovery call belongs to the current cycle; startDiscoveryCycle returns
     * early when it is set, so every restart or failure path must clear it first.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Created on the first cycle and kept until stop(); acquireMulticastLock skips creating
     * another while this one is still held.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    // Ostatnio widziana domyślna sieć (do wykrywania zmian sieci).
    @Volatile
    private var lastNetwork: Network? = null

    // Harmonogram auto-restartu: dopóki nic nie znaleziono, discoverServices()
    // jest co pewien czas uruchamiane od nowa.
    private var started = false
    /**
     * The single pending watchdog callback; scheduleHealthTick removes it before posting a new
     * one, so at most one tick is queued.
     */
    private var healthRunnable: Runnable? = null
    /**
     * Index into HEALTH_DELAYS_MS; it grows by one per tick and is reset to 0 by start(), stop()
     * and restarts with resetBackoff, so waits go 6 s, 6 s, 12 s, 24 s, 45 s, then 60 s.
     */
    private var healthTicks = 0

    /**
     * Both callbacks only post to the main handler, so network changes are handled on the same
     * thread as watchdog ticks and timeouts.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { onDefaultNetworkChanged(network) }
        }

        override fun onLost(network: Network) {
            // Forgetting the lost network lets onDefaultNetworkChanged treat the next default
            // network, even the same one returning, as a change and restart.
            handler.post { if (lastNetwork == network) lastNetwork = null }
        }
    }

    @Synchronized
    private fun onDefaultNetworkChanged(network: Network) {
        // Ignores changes after stop() and repeats of the network already seen; since
        // registerNetworkCallback seeds lastNetwork, an onAvailable for the already active network
        // does not restart the first cycle.
        if (!started) return
        if (lastNetwork == network) return
        lastNetwork = network
        AjaLog.event("DISCOVERY", "RESTART", "powód=zmiana domyślnej sieci")
        restart(resetBackoff = true, clearResults = true)
    }

    @Synchronized
    fun start() {
        // A second call while started does nothing; otherwise old results and backoff are cleared
        // and the network callback is registered before the first cycle so lastNetwork is known.
        if (started) return
        started = true
        healthTicks = 0
        resolvedByServiceName.clear()
        unresolvedByServiceName.clear()
        registerNetworkCallback()
        AjaLog.event("DISCOVERY", "START", "typ=$SERVICE_TYPE sdk=${Build.VERSION.SDK_INT}")
        startDiscoveryCycle()
    }

    /** Ręczne ponowienie skanowania. */
    @Synchronized
    fun retryNow() {
        // When not started this behaves like start(); otherwise it restarts with the backoff back
        // at the first 6 s delay and results cleared, so the state falls back to Searching.
        if (!started) {
            start()
            return
        }
        AjaLog.event("DISCOVERY", "RETRY", "powód=żądanie użytkownika")
        restart(resetBackoff = true, clearResults = true)
    }

    @Synchronized
    private fun startDiscoveryCycle() {
        val manager = nsdManager
        // With no NsdManager the state becomes Unavailable and no watchdog is scheduled, so
        // nothing retries on its own.
        if (manager == null) {
            LoginLog.stage("NSD_UNAVAILABLE", "NsdManager niedostępny (getSystemService zwrócił null/rzucił)")
            AjaLog.event("DISCOVERY", "STOP", "NsdManager niedostępny — brak mDNS na tym urządzeniu")
            _state.value = DiscoveryState.Unavailable
            return
        }
        // A listener still set means a cycle is active, so a second call here is a no-op rather
        // than a duplicate discoverServices().
        if (discoveryListener != null) return

        // Every callback of this listener and every resolve it starts captures this number;
        // example: restart() raises generation from 3 to 4 and this line to 5, so late callbacks
        // tagged 3 fail their checks and return.
        val cycle = generation.incrementAndGet()
        rawFallbackTried.set(false)
        // An empty result map shows as Searching with the new generation, while a restart that
        // kept results still shows Found.
        publishState()
        acquireMulticastLock()

        LoginLog.stage("NSD_DISCOVER_CALL", "typ=$SERVICE_TYPE sdk=${Build.VERSION.SDK_INT} cykl=$cycle")
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                if (cycle != generation.get()) return
                AjaLog.event("DISCOVERY", "SERVICE_STARTED", "typ=$serviceType cykl=$cycle")
                LoginLog.stage("NSD_DISCOVERY_STARTED", serviceType)
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                if (cycle != generation.get()) return
                val name = service.serviceName ?: "?"
                AjaLog.event("DISCOVERY", "SERVICE_FOUND", "service=$name cykl=$cycle")
                LoginLog.stage("NSD_SERVICE_FOUND", name)
                // Stored before resolving so a failed, timed-out or unparseable resolve is retried
                // by a later health tick.
                unresolvedByServiceName[name] = service
                // resolve() handles failures of its own NSD call; this only logs anything else
                // that escapes.
                runCatching { resolve(manager, service, cycle) }
                    .onFailure { LoginLog.error("NSD_RESOLVE", it, name) }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                if (cycle != generation.get()) return
                val name = service.serviceName ?: "?"
                AjaLog.event("DISCOVERY", "SERVICE_LOST", "service=$name cykl=$cycle")
                LoginLog.stage("NSD_SERVICE_LOST", name)
                resolvedByServiceName.remove(name)
                unresolvedByServiceName.remove(name)
                publishState()
            }

            // Unlike the other callbacks this has no generation check, so stops of superseded
            // cycles are logged too.
            override fun onDiscoveryStopped(serviceType: String) {
                AjaLog.event("DISCOVERY", "STOP", "typ=$serviceType cykl=$cycle")
                LoginLog.stage("NSD_DISCOVERY_STOPPED", serviceType)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (cycle != generation.get()) return
                AjaLog.w("DISCOVERY", "START_FAILED | errorCode=$errorCode (${nsdErrorName(errorCode)}) — zaplanowany restart")
                LoginLog.stage("NSD_DISCOVERY_START_FAILED", "errorCode=$errorCode (${nsdErrorName(errorCode)})")
                // Handled on the main handler through onCycleFailed, which rechecks the generation
                // under the lock before touching the listener.
                handler.post { onCycleFailed(cycle) }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Nawet gdy stop się nie uda, wyczyść referencję tego
                // (bieżącego) listenera, żeby kolejny start nie utknął.
                handler.post { clearListenerForCycle(cycle) }
            }
        }

        discoveryListener = listener
        // If discoverServices() throws, the listener is cleared and the state republished, and the
        // watchdog scheduled below still retries later.
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                AjaLog.w("DISCOVERY", "START_FAILED | discoverServices() rzuciło wyjątek", it)
                LoginLog.error("NSD_DISCOVER_CALL", it)
                discoveryListener = null
                publishState()
            }

        // Replaces any pending tick with one using the delay for the current healthTicks.
        scheduleHealthTick()
    }

    /** Czyści referencję listenera po nieudanym stopServiceDiscovery(). Tylko dla bieżącego cyklu. */
    @Synchronized
    private fun clearListenerForCycle(cycle: Long) {
        // Only the matching generation clears it, so a stop failure of an older listener posted
        // after a restart cannot wipe the newer cycle's listener.
        if (cycle == generation.get()) discoveryListener = null
    }

    /** Listener przestał działać (StartDiscoveryFailed) — umów retry, NIE zeruj backoffu. */
    @Synchronized
    private fun onCycleFailed(cycle: Long) {
        if (cycle != generation.get()) return
        // Clearing the listener is what lets the next watchdog restart call discoverServices()
        // again; the wait uses the current tick count.
        discoveryListener = null
        publishState()
        scheduleHealthTick()
    }

    @Synchronized
    private fun scheduleHealthTick() {
        // The old tick is always cancelled first, so after stop() has cleared started this call
        // only cancels.
        healthRunnable?.let { handler.removeCallbacks(it) }
        if (!started) return
        // Example: healthTicks 2 gives 12 000 ms; 5 and above give 60 000 ms.
        val delay = healthDelayForTick(healthTicks)
        // The delay is captured so the tick can log how long it waited.
        val runnable = Runnable { onHealthTick(delay) }
        healthRunnable = runnable
        handler.postDelayed(runnable, delay)
    }

    @Synchronized
    private fun onHealthTick(previousDelayMs: Long) {
        if (!started) return
        // Counting the tick first makes the next scheduled delay one step longer, whether this
        // tick restarts or only reschedules.
        healthTicks++
        retryUnresolved()
        // Restarts only while nothing is resolved; once a server is found the tick just keeps
        // rescheduling, still retrying unresolved services each time.
        if (resolvedByServiceName.isEmpty()) {
            AjaLog.event(
                "DISCOVERY", "RESTART",
                "brak wyników po ${previousDelayMs}ms — restart discoverServices() (tick=$healthTicks)"
            )
            LoginLog.stage(
                "NSD_WATCHDOG_RESTART",
                "brak wyników po ${previousDelayMs}ms (tick=$healthTicks)"
            )
            // Keeps results and backoff; startDiscoveryCycle inside restart schedules the next
            // tick.
            restart(resetBackoff = false, clearResults = false)
        } else {
            scheduleHealthTick()
        }
    }

    /**
     * Bezpiecznie zatrzymuje bieżący discovery (gdy był) i startuje nowy cykl.
     * - resetBackoff: przywraca początkowy harmonogram (zmiana sieci / ręczny retry).
     * - clearResults: czyści cache wyników.
     * Działa też, gdy żaden discovery wcześniej nie wystartował.
     */
    @Synchronized
    private fun restart(resetBackoff: Boolean, clearResults: Boolean) {
        val manager = nsdManager
        val oldListener = discoveryListener
        // Unieważnij poprzedni cykl, zanim stopServiceDiscovery() wywoła
        // asynchroniczne callbacki starego listenera.
        generation.incrementAndGet()
        // A throwing stop is ignored and the reference is dropped anyway, so the guard in
        // startDiscoveryCycle does not block the new cycle.
        if (manager != null && oldListener != null) {
            runCatching { manager.stopServiceDiscovery(oldListener) }
        }
        discoveryListener = null
        if (resetBackoff) healthTicks = 0
        // When results are kept, the state stays Found through the restart and unresolved services
        // are retried by later ticks.
        if (clearResults) {
            resolvedByServiceName.clear()
            unresolvedByServiceName.clear()
        }
        startDiscoveryCycle()
    }

    /**
     * Ponawia resolve wszystkich usług wykrytych, ale jeszcze nierozwiązanych.
     */
    private fun retryUnresolved() {
        val manager = nsdManager ?: return
        // Uses the current generation without raising it, so these resolves count as part of the
        // running cycle.
        val cycle = generation.get()
        // Snapshot, because resolve callbacks remove entries from the map while retries are in
        // flight.
        val pending = unresolvedByServiceName.values.toList()
        if (pending.isNotEmpty()) {
            AjaLog.event(
                "DISCOVERY", "RETRY",
                "nierozwiązane usługi=${pending.size} cykl=$cycle"
            )
            // Pozwól ponownie użyć surowego fallbacka w tej rundzie.
            rawFallbackTried.set(false)
            for (service in pending) {
                runCatching { resolve(manager, service, cycle) }
                    .onFailure { LoginLog.error("NSD_RESOLVE_RETRY", it, service.serviceName ?: "?") }
            }
        }
    }

    /**
     * Names only these three NsdManager failure codes; any other code gets a fallback label.
     */
    private fun nsdErrorName(code: Int): String = when (code) {
        NsdManager.FAILURE_INTERNAL_ERROR -> "FAILURE_INTERNAL_ERROR"
        NsdManager.FAILURE_ALREADY_ACTIVE -> "FAILURE_ALREADY_ACTIVE"
        NsdManager.FAILURE_MAX_LIMIT -> "FAILURE_MAX_LIMIT"
        else -> "nieznany"
    }

    @Synchronized
    fun stop() {
        // Returns early only when neither flag nor listener is left, so a listener that outlived
        // started is still stopped.
        if (!started && discoveryListener == null) return
        started = false
        healthRunnable?.let { handler.removeCallbacks(it) }
        healthRunnable = null
        rawFallbackTried.set(false)
        healthTicks = 0
        // Raising generation first makes pending resolves, timeouts and fallback results discard
        // themselves.
        generation.incrementAndGet()
        val manager = nsdManager
        val listener = discoveryListener
        if (manager != null && listener != null) {
            runCatching { manager.stopServiceDiscovery(listener) }
        }
        discoveryListener = null
        unregisterNetworkCallback()
        releaseMulticastLock()
        resolvedByServiceName.clear()
        unresolvedByServiceName.clear()
        // Set directly because publishState() would report Searching for the now empty map.
        _state.value = DiscoveryState.Idle
        AjaLog.event("DISCOVERY", "STOP", "zatrzymane przez właściciela")
    }

    /**
     * Each attempt has its own completed flag; whichever of timeout, failure callback, success
     * callback or thrown call sets it first handles the attempt, and the others return.
     */
    private fun resolve(manager: NsdManager, service: NsdServiceInfo, cycle: Long, attempt: Int = 1) {
        if (cycle != generation.get()) return
        val serviceName = service.serviceName ?: "?"
        val completed = AtomicBoolean(false)

        // Runs on the main handler after RESOLVE_TIMEOUT_MS; a service that never answers is
        // retried at about 4 s and 8 s and handed to the raw fallback at about 12 s.
        val timeoutRunnable = Runnable {
            if (completed.compareAndSet(false, true)) {
                AjaLog.event("DISCOVERY", "RESOLVE_FAILED", "service=$serviceName powód=timeout próba=$attempt/$MAX_RESOLVE_ATTEMPTS")
                LoginLog.stage("NSD_RESOLVE_TIMEOUT", "service=$serviceName attempt=$attempt/$MAX_RESOLVE_ATTEMPTS")
                if (attempt < MAX_RESOLVE_ATTEMPTS) {
                    resolve(manager, service, cycle, attempt + 1)
                } else {
                    LoginLog.stage("NSD_RESOLVE_GIVEUP", "service=$serviceName — brak odpowiedzi po $MAX_RESOLVE_ATTEMPTS próbach")
                    fallbackToRawMdns(cycle)
                }
            }
        }

        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // The flag is taken before the generation check, so a stale reply still cancels
                // its timeout and ends the attempt quietly.
                if (!completed.compareAndSet(false, true)) return
                handler.removeCallbacks(timeoutRunnable)
                if (cycle != generation.get()) return
                AjaLog.event("DISCOVERY", "RESOLVE_FAILED", "service=${serviceInfo.serviceName} errorCode=$errorCode próba=$attempt")
                LoginLog.stage("NSD_RESOLVE_FAILED", "service=${serviceInfo.serviceName} errorCode=$errorCode attempt=$attempt")
                if (attempt < MAX_RESOLVE_ATTEMPTS) {
                    resolve(manager, service, cycle, attempt + 1)
                } else {
                    fallbackToRawMdns(cycle)
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                if (!completed.compareAndSet(false, true)) return
                handler.removeCallbacks(timeoutRunnable)
                if (cycle != generation.get()) return
                val parsed = parseService(serviceInfo)
                // An unparseable service stays in the unresolved map, so later health ticks
                // resolve it again.
                if (parsed == null) {
                    AjaLog.event("DISCOVERY", "RESOLVE_FAILED", "service=${serviceInfo.serviceName} powód=brak host/serverId w TXT")
                    LoginLog.stage("NSD_RESOLVE_UNPARSEABLE", "service=${serviceInfo.serviceName} — brak host/serverId w TXT")
                    return
                }
                // Keyed by service name when present, so resolving the same service again replaces
                // its entry instead of adding one.
                val key = serviceInfo.serviceName ?: parsed.serverId
                val previous = resolvedByServiceName.put(key, parsed)
                unresolvedByServiceName.remove(key)
                // Example: if a known service name resolves again with a new host or port,
                // previous is non-null and not equal to parsed, so the event is SERVICE_UPDATED
                // and the old endpoint is appended.
                val resolveEvent = if (previous == null || previous == parsed) "RESOLVE_OK" else "SERVICE_UPDATED"
                AjaLog.event(
                    "DISCOVERY", resolveEvent,
                    buildString {
                        append("service=").append(key)
                        append(" serverId=").append(parsed.serverId)
                        append(" endpoint=").append(parsed.host).append(':').append(parsed.port)
                        if (previous != null && previous != parsed)
                            append(" poprzedni=").append(previous.host).append(':').append(previous.port)
                    }
                )
                LoginLog.stage("NSD_RESOLVE_OK", "service=$key host=${parsed.host} securePort=${parsed.port} attempt=$attempt")
                publishState()
            }
        }

        AjaLog.event("DISCOVERY", "RESOLVE_START", "service=$serviceName próba=$attempt cykl=$cycle")
        // Posted before the resolve call so any reply can find and cancel it.
        handler.postDelayed(timeoutRunnable, RESOLVE_TIMEOUT_MS)

        runCatching {
            // From API 33 the listener runs on the app's main executor; older releases use the
            // deprecated overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.resolveService(service, appContext.mainExecutor, listener)
            } else {
                @Suppress("DEPRECATION")
                manager.resolveService(service, listener)
            }
        }.onFailure {
            // A thrown call ends the attempt itself and goes straight to the next attempt or the
            // fallback without waiting for the timeout.
            handler.removeCallbacks(timeoutRunnable)
            completed.set(true)
            LoginLog.error("NSD_RESOLVE_CALL", it, "service=$serviceName attempt=$attempt")
            if (attempt < MAX_RESOLVE_ATTEMPTS) {
                resolve(manager, service, cycle, attempt + 1)
            } else {
                fallbackToRawMdns(cycle)
            }
        }
    }

    /**
     * Gdy NsdManager.resolveService() nie daje wyniku, próbujemy jednorazowego
     * surowego zapytania mDNS przez RawMdnsResolver w osobnym wątku.
     */
    private fun fallbackToRawMdns(cycle: Long) {
        // A give-up from a cycle that has since been restarted or stopped leaves the new cycle's
        // fallback alone. Only the first caller in a round proceeds, and later give-ups in the
        // same round are dropped.
        if (cycle != generation.get() || !rawFallbackTried.compareAndSet(false, true)) return
        LoginLog.stage("MDNS_FALLBACK_START", "NsdManager.resolveService() nie działa na tym urządzeniu — surowe zapytanie mDNS")
        AjaLog.event("DISCOVERY", "RETRY", "surowe zapytanie mDNS (NsdManager.resolveService nie odpowiada)")

        // The blocking query runs on its own thread, and any failure counts as an empty result.
        Thread({
            val result = runCatching { RawMdnsResolver().queryOnce() }
                .onFailure { LoginLog.error("MDNS_FALLBACK", it) }
                .getOrDefault(emptyList())

            handler.post {
                // Results are applied on the main handler and dropped if a restart or stop raised
                // the generation while the query ran.
                if (cycle != generation.get()) return@post
                if (result.isEmpty()) {
                    LoginLog.stage("MDNS_FALLBACK_EMPTY", "brak odpowiedzi na surowe zapytanie mDNS")
                    return@post
                }
                for (r in result) {
                    AjaLog.event("DISCOVERY", "RESOLVE_OK",
                        "źródło=raw-mdns serverId=${r.serverId} endpoint=${r.host}:${r.port}")
                    LoginLog.stage("MDNS_FALLBACK_OK", "serverId=${r.serverId} host=${r.host} securePort=${r.port}")
                    // Keyed apart from plain service names so these entries sit beside NSD ones;
                    // dedupeByServerId later merges entries sharing a serverId.
                    resolvedByServiceName["raw:${r.serverId}"] = DiscoveredServer(
                        serverId = r.serverId,
                        displayName = r.displayName,
                        host = r.host,
                        port = r.port,
                    )
                }
                publishState()
            }
        }, "aja-mdns-fallback").start()
    }

    private fun parseService(info: NsdServiceInfo): DiscoveredServer? {
        // From API 34 the first of hostAddresses is used; earlier releases read the deprecated
        // host field. No address means no server.
        val host = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses.firstOrNull()?.hostAddress
        } else {
            @Suppress("DEPRECATION")
            info.host?.hostAddress
        } ?: return null

        val attributes = info.attributes ?: return null
        val serverId = attributes["serverId"]?.toString(Charsets.UTF_8).orEmpty()
        if (serverId.isBlank()) return null
        // A securePort TXT value that is missing or not an integer falls back to the advertised
        // port; example: securePort "8443" with service port 8080 gives port 8443.
        val securePort = attributes["securePort"]?.toString(Charsets.UTF_8)?.toIntOrNull() ?: info.port
        // A blank or null service name falls back to serverId as the display name.
        return DiscoveredServer(
            serverId = serverId,
            displayName = info.serviceName?.takeIf { it.isNotBlank() } ?: serverId,
            host = host,
            port = securePort,
        )
    }

    private fun publishState() {
        // Agreguj po serverId: jeśli wiele usług z różnymi serviceName
        // wskazuje ten sam serwer, pokaż serwer tylko raz.
        val servers = dedupeByServerId(resolvedByServiceName.values.toList())
        _state.value = if (servers.isEmpty()) {
            // Searching carries the current generation, so empty states of different cycles can be
            // told apart.
            DiscoveryState.Searching(generation.get())
        } else {
            DiscoveryState.Found(servers)
        }
    }

    private fun registerNetworkCallback() {
        runCatching {
            // Recorded before registering, so the callback for this same network is ignored by
            // onDefaultNetworkChanged.
            lastNetwork = connectivity?.activeNetwork
            connectivity?.registerDefaultNetworkCallback(networkCallback)
        }.onFailure { LoginLog.error("NSD_NETWORK_CALLBACK", it) }
    }

    private fun unregisterNetworkCallback() {
        // A failed unregister is ignored; lastNetwork is cleared either way.
        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
        lastNetwork = null
    }

    private fun acquireMulticastLock() {
        if (multicastLock?.isHeld == true) return
        runCatching {
            val lock = wifiManager?.createMulticastLock("aja-intercom-nsd")
            // With reference counting each acquire needs its own release; the isHeld check above
            // keeps this path from acquiring twice.
            lock?.setReferenceCounted(true)
            lock?.acquire()
            multicastLock = lock
            LoginLog.stage("NSD_MULTICAST_LOCK", if (lock?.isHeld == true) "acquired" else "brak WifiManager/lock=null")
        }.onFailure { LoginLog.error("NSD_MULTICAST_LOCK", it) }
    }

    private fun releaseMulticastLock() {
        runCatching {
            // Release errors are ignored and the reference is dropped, so the next cycle creates a
            // fresh lock.
            if (multicastLock?.isHeld == true) multicastLock?.release()
        }
        multicastLock = null
    }

    companion object {
        private const val SERVICE_TYPE = "_ajaintercom._tcp."
        private const val RESOLVE_TIMEOUT_MS = 4_000L

        // Maksymalna liczba prób resolveService() per usługa przed fallbackToRawMdns().
        private const val MAX_RESOLVE_ATTEMPTS = 3

        /**
         * Odstępy kolejnych kontroli wyników discovery. Po wyczerpaniu tablicy
         * używany jest ostatni odstęp.
         */
        private val HEALTH_DELAYS_MS = longArrayOf(6_000, 6_000, 12_000, 24_000, 45_000, 60_000)

        /**
         * Any tick outside the table, negative ones included, uses the last delay of 60 000 ms.
         */
        internal fun healthDelayForTick(tick: Int): Long =
            if (tick >= 0 && tick < HEALTH_DELAYS_MS.size) HEALTH_DELAYS_MS[tick] else HEALTH_DELAYS_MS.last()

        /**
         * Groups entries by serverId, lets ServerIdentity.preferCandidate pick one per group, and
         * sorts by displayName; example: two services with serverId A and one with B give two
         * servers.
         */
        fun dedupeByServerId(entries: List<DiscoveredServer>): List<DiscoveredServer> =
            entries.groupBy { it.serverId }
                .map { ServerIdentity.preferCandidate(it.value) }
                .sortedBy { it.displayName }

        /** Zwraca serwer o podanym serverId, a gdy go brak — jedyny znaleziony serwer (lub null). */
        fun pickPreferredServer(
            servers: List<DiscoveredServer>,
            preferredServerId: String?,
        ): DiscoveredServer? =
            servers.firstOrNull { it.serverId == preferredServerId }
                ?: servers.singleOrNull()
    }
}
