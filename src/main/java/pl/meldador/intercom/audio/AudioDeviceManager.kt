/*
 * Keeps the call audio on one output device and reports the choice to the listener. Device-list
 * callbacks, communication-device changes on Android 12 and later, and SCO state broadcasts below
 * Android 12 all lead into refresh(). refresh() picks or re-finds the preferred route, applies it,
 * and sends an AudioRouteSnapshot. Every entry point locks this instance, so state changes from
 * main-thread callbacks and external calls never interleave. Nothing runs until start(), and
 * stop() undoes the registrations and returns the audio mode to normal.
 */
package pl.meldador.intercom.audio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.model.AudioRoute

class AudioDeviceManager(
    private val context: Context,
    private val listener: (AudioRouteSnapshot) -> Unit
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a 3 s delay and 2 retries, a legacy SCO route gets the first request plus at most two
     * repeats, the last about 6 s after the first.
     */
    private val scoRetryDelayMs = 3_000L
    private val maxScoRetries = 2

    // Stabilny klucz pozwala odnaleźć preferowaną trasę, gdy AudioDeviceInfo.id
    // zmieni się po ponownym podłączeniu urządzenia.
    private data class PreferredRoute(
        var id: String,
        var stableKey: String,
        var label: String,
        var type: Int
    )

    /**
     * This is the route the manager tries to hold. refresh() replaces it while there is no manual
     * choice and updates its fields in place whenever the device is found again.
     */
    private var preferredRoute: PreferredRoute? = null
    private var started = false
    /**
     * While this is false, each refresh re-runs the automatic pick, so the route follows devices
     * being plugged in and removed.
     */
    private var routeManuallySelected = false
    /**
     * This is set only by the SCO broadcast below Android 12 and is cleared on non-SCO selection
     * and on stop.
     */
    private var scoConnected = false
    private var scoRetryCount = 0
    /**
     * A pending retry also stops selectLegacy from sending its own startBluetoothSco, so requests
     * are not doubled while a retry is queued.
     */
    private var scoRetryScheduled = false

    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (intent == null || intent.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
            synchronized(this@AudioDeviceManager) {
                // A missing extra gives -1, which is logged as SCO_ERROR and counts as not
                // connected.
                val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                scoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                AjaLog.event("BLUETOOTH", when (state) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> "SCO_CONNECTED"
                    AudioManager.SCO_AUDIO_STATE_CONNECTING -> "SCO_CONNECTING"
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> "SCO_DISCONNECTED"
                    else -> "SCO_ERROR"
                })
                // A successful connection resets the retry budget, so a later drop can be retried
                // again from zero.
                if (scoConnected) {
                    scoRetryCount = 0
                    cancelScoRetry()
                }
                refresh("sco-state-$state")
            }
        }
    }

    private val scoRetryRunnable = Runnable {
        synchronized(this@AudioDeviceManager) {
            // The flag is cleared first so that scheduleScoRetry below can post the next attempt.
            scoRetryScheduled = false
            // Ponowne żądanie SCO dotyczy tylko wydań starszych niż Android 12,
            // gdzie nadal używamy przestarzałego interfejsu SCO.
            if (!started || scoConnected || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return@Runnable
            // If the preferred route has since become a non-Bluetooth device, the retry chain
            // simply ends.
            val preferred = preferredRoute ?: return@Runnable
            if (!isBluetooth(preferred.type)) return@Runnable

            // Trace with max 2: count 0 → 1 and reschedule, then 1 → 2, where scheduleScoRetry
            // refuses. After that, refresh() also stops re-applying SCO, because its check needs
            // count < max.
            if (scoRetryCount < maxScoRetries) {
                scoRetryCount++
                runCatching { audioManager.startBluetoothSco() }
                scheduleScoRetry()
            }
        }
    }

    /**
     * Both add and remove events only trigger a full refresh; the device arrays are not read,
     * because refresh() queries the current list itself.
     */
    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh("added")
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh("removed")
    }

    /**
     * This is null below Android 12, so the callback type exists only where the API provides it;
     * start() and stop() add and remove it only under the same version check.
     */
    private val communicationDeviceListener =
        // Od Androida 12 zmiany śledzimy przez urządzenie komunikacyjne zamiast stanu SCO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            AudioManager.OnCommunicationDeviceChangedListener { refresh("communication") }
        else null

    /**
     * A second call does nothing. A saved route is restored only when its id is non-null. A
     * missing label becomes a placeholder text that findPreferredDevice treats as unusable for
     * matching by type and label.
     */
    @Synchronized
    fun start(
        savedRouteId: String?,
        savedRouteKey: String?,
        savedRouteLabel: String?,
        savedRouteType: Int?,
        savedRouteManual: Boolean
    ) {
        if (started) return
        started = true
        preferredRoute = savedRouteId?.let {
            PreferredRoute(
                id = it,
                stableKey = savedRouteKey ?: "",
                label = savedRouteLabel?.takeIf(String::isNotBlank) ?: "Poprzednie urządzenie audio",
                type = savedRouteType ?: AudioDeviceInfo.TYPE_UNKNOWN
            )
        }
        routeManuallySelected = savedRouteManual
        // Communication mode stays set until stop() resets it to MODE_NORMAL.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.registerAudioDeviceCallback(callback, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let {
                audioManager.addOnCommunicationDeviceChangedListener(context.mainExecutor, it)
            }
        } else {
            ContextCompat.registerReceiver(
                context,
                scoReceiver,
                IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // This first refresh applies a route right away and sends the first snapshot without
        // waiting for a device event.
        refresh("start")
    }

    /**
     * This matches only by the current numeric device id. It returns false when no device has that
     * id or the system rejects the device, and leaves the preference unchanged in both cases.
     */
    @Synchronized
    fun select(routeId: String): Boolean {
        val route = availableDevices().firstOrNull { it.id.toString() == routeId } ?: return false
        val selected = applyDevice(route)
        if (selected) {
            preferredRoute = route.toPreference()
            // From here on, refresh() stops picking automatically and tries to hold this device,
            // even after it disappears.
            routeManuallySelected = true
            AjaLog.event("AUDIO", "ROUTE_SELECTED", route.label())
            refresh("selected")
        }
        return selected
    }

    /**
     * Below Android 12 the retry budget and any pending retry are reset, so the following refresh
     * may request SCO again.
     */
    @Synchronized
    fun reassertPreferredRoute(reason: String) {
        if (!started) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            cancelScoRetry()
            scoRetryCount = 0
        }
        refresh("reassert-$reason")
    }

    @Synchronized
    fun usbAudioInput(): AudioDeviceInfo? = availableUsbInputs().firstOrNull()

    /**
     * Each teardown step is wrapped separately, so a failure in one does not skip the others.
     */
    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        runCatching { audioManager.unregisterAudioDeviceCallback(callback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let {
                runCatching { audioManager.removeOnCommunicationDeviceChangedListener(it) }
            }
            runCatching { audioManager.clearCommunicationDevice() }
        } else {
            runCatching { context.unregisterReceiver(scoReceiver) }
            cancelScoRetry()
            scoRetryCount = 0
            // The receiver is gone at this point, so the flag is cleared rather than left at its
            // last broadcast value.
            scoConnected = false
            runCatching {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = false
            }
        }
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * This recomputes everything from the live device list and always ends by calling the listener
     * and logging, even when nothing changed.
     */
    @Synchronized
    private fun refresh(reason: String) {
        if (!started) return
        // Without permission the list is empty, so the snapshot holds at most the waiting
        // placeholder for the stored route.
        val devices = try { availableDevices() } catch (_: SecurityException) { emptyList() }
        if (!routeManuallySelected || preferredRoute == null) {
            // Bez ręcznego wyboru: Bluetooth, potem przewodowe, potem głośnik, a na końcu pierwsze dostępne.
            val autoRoute = devices.firstOrNull { isBluetooth(it.type) }
                ?: devices.firstOrNull { isWired(it.type) }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?: devices.firstOrNull()
            // Example: with earpiece, speaker and a Bluetooth SCO headset present, the headset
            // wins. With only earpiece and a USB headset, the USB headset wins, because isWired
            // includes USB. An empty list keeps the old preference.
            if (autoRoute != null && !sameDevice(currentSelectedDevice(), autoRoute)) applyDevice(autoRoute)
            autoRoute?.let { preferredRoute = it.toPreference() }
        }
        val preferred = preferredRoute?.let { route -> findPreferredDevice(devices, route) }
        if (preferredRoute != null && preferred != null) {
            // Copying the live values keeps the stored id current after a reconnect assigns a new
            // one, so later id matches succeed directly.
            preferredRoute?.apply {
                id = preferred.id.toString()
                stableKey = preferred.stableKey()
                label = preferred.label()
                type = preferred.type
            }
            val currentlyApplied = currentSelectedDevice()
            // Below Android 12 the same id is not enough for a SCO headset: the device is re-applied
            // until the SCO link reports connected, while the retry budget lasts.
            val needsSelection = !sameDevice(currentlyApplied, preferred) ||
                (preferred.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                    !scoConnected && scoRetryCount < maxScoRetries)
            if (needsSelection) applyDevice(preferred)
        }

        // These values are read again after any applyDevice call, because the applied device may
        // have changed above.
        val activeRoute = preferredRoute
        val selectedPreferred = activeRoute?.let { route -> findPreferredDevice(devices, route) }
        val currentApplied = currentSelectedDevice()
        // Ready means the preferred device is present and applied, and below Android 12 a
        // SCO route also needs a connected SCO link.
        val preferredReady = activeRoute != null && selectedPreferred != null &&
            sameDevice(currentApplied, selectedPreferred) &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || selectedPreferred.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO || scoConnected)
        // The rows are built from a list with duplicate ids removed, so each device gets one row.
        val uniqueDevices = devices.distinctBy { it.id }
        val routes = uniqueDevices.map {
            AudioRoute(
                id = it.id.toString(),
                label = it.label(),
                type = it.type,
                available = true,
                stableKey = it.stableKey()
            )
        }.toMutableList()
        // When the preferred device is absent, it is shown first, marked unavailable, under its
        // last known id with a waiting suffix.
        activeRoute?.takeIf { selectedPreferred == null }?.let {
            routes.add(0, AudioRoute(it.id, "${it.label} — oczekiwanie", it.type, false, it.stableKey))
        }
        // This is null unless the route is ready. It is true only for speaker, earpiece or wired
        // headphones, the routes that need the built-in microphone.
        val usesBuiltInMic = selectedPreferred?.takeIf { preferredReady }?.let { route ->
            usesBuiltInMicrophone(route)
        }
        // The listener runs while the lock is held, on whichever thread caused the refresh.
        listener(
            AudioRouteSnapshot(
            routes,
            activeRoute?.id,
            preferredReady,
            usesBuiltInMic,
            availableUsbInputs().firstOrNull(),
            builtInMicInput()
        )
        )
        AjaLog.event(
            "AUDIO",
            if (preferredReady) "ROUTE_READY" else "ROUTE_WAITING",
            "$reason; preferred=${activeRoute?.label ?: ""}; available=${routes.joinToString { it.label }}"
        )
    }

    /**
     * On Android 12 and later this returns the system's accept result. Below that it returns true
     * unless a SecurityException occurs, because selectLegacy reports no result.
     */
    private fun applyDevice(route: AudioDeviceInfo): Boolean {
        val accepted = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.setCommunicationDevice(route)
            else { selectLegacy(route); true }
        } catch (e: SecurityException) {
            AjaLog.w("ERROR", "Bluetooth permission missing", e)
            false
        }
        if (isBluetooth(route.type)) {
            AjaLog.event("BLUETOOTH", if (accepted) "ROUTE_REQUESTED" else "ROUTE_REJECTED", route.label())
        }
        return accepted
    }

    /**
     * Below Android 12 there is no system list of communication devices, so the output devices are
     * filtered by the types in isCommunicationType.
     */
    private fun availableDevices(): List<AudioDeviceInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices
        } else {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { it.isCommunicationType() }
        }
    }

    // Wejścia USB (zestaw lub urządzenie), które mogą służyć jako źródło mikrofonu.
    private fun availableUsbInputs(): List<AudioDeviceInfo> =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { device ->
            device.isSource && (device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                device.type == AudioDeviceInfo.TYPE_USB_DEVICE)
        }

    /**
     * This returns the first built-in microphone source, or null when none is listed.
     */
    private fun builtInMicInput(): AudioDeviceInfo? =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { device ->
            device.isSource && device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        }

    /**
     * Below Android 12 this only mirrors the stored preference, so it matches whenever the
     * preferred device is present. That is why SCO readiness there also depends on scoConnected.
     */
    private fun currentSelectedDevice(): AudioDeviceInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audioManager.communicationDevice
    } else {
        preferredRoute?.let { route ->
            availableDevices().firstOrNull { it.id.toString() == route.id }
        }
    }

    /**
     * Devices are matched by id, then stable key, then type plus label. For example, a headset
     * whose id changes from 12 to 27 on reconnect is still found through its address-based key.
     */
    private fun findPreferredDevice(devices: List<AudioDeviceInfo>, preferred: PreferredRoute): AudioDeviceInfo? {
        devices.firstOrNull { it.id.toString() == preferred.id }?.let { return it }
        if (preferred.stableKey.isNotBlank()) {
            devices.firstOrNull { it.stableKey() == preferred.stableKey }?.let { return it }
        }
        // The placeholder label from start() is excluded, because matching it by type alone would
        // pick an unrelated device.
        if (preferred.type != AudioDeviceInfo.TYPE_UNKNOWN && preferred.label != "Poprzednie urządzenie audio") {
            return devices.firstOrNull { it.type == preferred.type && it.label() == preferred.label }
        }
        return null
    }

    /**
     * Two nulls never count as the same device. The key includes the type, so built-in devices
     * with the same product name but different types still differ.
     */
    private fun sameDevice(left: AudioDeviceInfo?, right: AudioDeviceInfo?): Boolean {
        if (left == null || right == null) return false
        return left.id == right.id || left.stableKey() == right.stableKey()
    }

    private fun AudioDeviceInfo.toPreference(): PreferredRoute {
        return PreferredRoute(id.toString(), stableKey(), label(), type)
    }

    /**
     * The result is "type:identity", with identity taken from the address (API 28+), else the
     * product name, else the label, all lowercased. For example, TYPE_BLUETOOTH_SCO (7) with
     * address "AA:BB" gives "7:aa:bb".
     */
    private fun AudioDeviceInfo.stableKey(): String {
        val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { address.trim().lowercase(Locale.ROOT) }.getOrDefault("")
        } else ""
        val identity = address.ifBlank {
            val product = productName?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
            product.ifBlank { label().lowercase(Locale.ROOT) }
        }
        return "$type:$identity"
    }

    /**
     * selectLegacy is reached only below Android 12, where hasBluetoothPermission is always true.
     * Other Bluetooth types such as BLE headsets and hearing aids take the else branch, which
     * tears SCO down.
     */
    @Suppress("DEPRECATION")
    private fun selectLegacy(device: AudioDeviceInfo) {
        when {
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && hasBluetoothPermission() -> {
                if (!scoConnected && !scoRetryScheduled) audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
                audioManager.isSpeakerphoneOn = false
                scheduleScoRetry()
            }
            else -> {
                cancelScoRetry()
                scoRetryCount = 0
                scoConnected = false
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                // The speakerphone is switched on only for the built-in speaker. Earpiece, wired
                // and other non-SCO routes turn it off.
                audioManager.isSpeakerphoneOn = device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
        }
    }

    /**
     * This is always true below Android 12; from Android 12 it requires the BLUETOOTH_CONNECT
     * runtime grant.
     */
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED

    // Trasy bez własnego mikrofonu: głośnik, słuchawka rozmów i słuchawki przewodowe.
    private fun usesBuiltInMicrophone(device: AudioDeviceInfo): Boolean =
        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES

    /**
     * Built-in devices get fixed names. Others use a non-blank product name, else a default name
     * for their type, and unknown types include the numeric id.
     */
    private fun AudioDeviceInfo.label(): String {
        val name = productName?.toString()?.takeIf { it.isNotBlank() }
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Głośnik rozmów"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Głośnik telefonu"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> name ?: "Zestaw przewodowy"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> name ?: "Słuchawki przewodowe"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> name ?: "Audio USB"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> name ?: "Zestaw Bluetooth"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> name ?: "Zestaw Bluetooth LE"
            AudioDeviceInfo.TYPE_HEARING_AID -> name ?: "Aparat słuchowy"
            else -> name ?: "Urządzenie audio ${id}"
        }
    }

    /**
     * This does nothing while a retry is pending, once SCO is connected, or once the budget is
     * used up, so at most one retry is queued at a time.
     */
    private fun scheduleScoRetry() {
        if (scoRetryScheduled || scoConnected || scoRetryCount >= maxScoRetries) return
        scoRetryScheduled = true
        mainHandler.postDelayed(scoRetryRunnable, scoRetryDelayMs)
    }

    /**
     * This clears the flag along with the posted runnable, so the next selection can start SCO and
     * schedule again.
     */
    private fun cancelScoRetry() {
        mainHandler.removeCallbacks(scoRetryRunnable)
        scoRetryScheduled = false
    }

    /**
     * Hearing aids and BLE headsets count as Bluetooth here, so the automatic pick ranks them
     * first as well.
     */
    private fun isBluetooth(type: Int) = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_HEARING_AID

    private fun isWired(type: Int) = type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_DEVICE

    /**
     * This set covers the types available below Android 12 and matches the types the label helper
     * names.
     */
    private fun AudioDeviceInfo.isCommunicationType() = type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_HEARING_AID ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_DEVICE
}
