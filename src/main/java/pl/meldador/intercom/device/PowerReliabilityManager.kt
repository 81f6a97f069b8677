/*
 * Holds a partial CPU wake lock and Wi-Fi locks for a session and logs power-related device events
 * while they are held. acquire registers a diagnostics receiver, takes each lock (the low-latency
 * one only on Android 10 and later) and logs a snapshot of the power state. release undoes these
 * steps in reverse order. Each step is wrapped in runCatching, so one failing lock does not stop
 * the others. None of the locks is reference-counted, so repeated acquire calls need only one
 * release.
 */
package pl.meldador.intercom.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import pl.meldador.intercom.core.AjaLog

class PowerReliabilityManager(context: Context) {

    /**
     * The application context keeps the receiver registration and system services independent of
     * the caller's lifetime.
     */
    private val appContext = context.applicationContext
    private val powerManager = appContext.getSystemService(PowerManager::class.java)
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)

    /**
     * Reference counting is off, so a single release undoes any number of acquire calls.
     */
    private val wakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "AJAIntercom:session"
    ).apply { setReferenceCounted(false) }

    private val highPerformanceWifiLock = wifiManager.createWifiLock(
        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
        "AJAIntercom:voice-high-performance"
    ).apply { setReferenceCounted(false) }

    /**
     * WIFI_MODE_FULL_LOW_LATENCY exists only from API 29 (Q). Older devices get null here, and
     * every use of this lock is null-checked.
     */
    private val lowLatencyWifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
            "AJAIntercom:voice-low-latency"
        ).apply { setReferenceCounted(false) }
    } else {
        null
    }

    /**
     * Only logs and never touches lock state; the power save and idle flags are read from
     * PowerManager when the event arrives, not from the intent.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> AjaLog.event("SCREEN", "OFF")
                Intent.ACTION_SCREEN_ON -> AjaLog.event("SCREEN", "ON")
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED ->
                    AjaLog.event("POWER", if (powerManager.isPowerSaveMode) "BATTERY_SAVER_ON" else "BATTERY_SAVER_OFF")
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED ->
                    AjaLog.event("POWER", if (powerManager.isDeviceIdleMode) "DOZE_ENTER" else "DOZE_EXIT")
            }
        }
    }
    /**
     * Prevents registering twice and prevents unregistering a receiver that was never registered.
     */
    private var receiverRegistered = false

    fun acquire() {
        registerDiagnosticsReceiver()
        runCatching {
            // The isHeld check skips acquiring a lock that is already held.
            if (!wakeLock.isHeld) wakeLock.acquire()
        }.onFailure { AjaLog.w("POWER", "partial wake lock failed", it) }
        runCatching {
            if (!highPerformanceWifiLock.isHeld) highPerformanceWifiLock.acquire()
        }.onFailure { AjaLog.w("POWER", "high performance Wi-Fi lock failed", it) }
        runCatching {
            // isHeld == false is true only when the lock exists and is not held. On older devices
            // the lock is null, so acquire is skipped.
            if (lowLatencyWifiLock?.isHeld == false) lowLatencyWifiLock.acquire()
        }.onFailure { AjaLog.w("POWER", "low latency Wi-Fi lock failed", it) }

        // Each query falls back to false if it throws, and the API-gated ones report false below
        // their required level, so a failing query does not stop the log line.
        val batteryExempt = runCatching {
            powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
        }.getOrDefault(false)
        val lowPowerStandby = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { powerManager.isLowPowerStandbyEnabled }.getOrDefault(false)
        } else false
        val lowPowerExempt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            runCatching { powerManager.isExemptFromLowPowerStandby }.getOrDefault(false)
        } else false
        AjaLog.event(
            "POWER",
            "SESSION_LOCKS_ACQUIRED",
            "interactive=${powerManager.isInteractive} doze=${powerManager.isDeviceIdleMode} " +
                "batteryExempt=$batteryExempt lowPowerStandby=$lowPowerStandby lowPowerExempt=$lowPowerExempt"
        )
    }

    fun release() {
        // The receiver is removed first, and then the locks are released in the reverse of
        // acquire's order. Each release is wrapped separately, so one failure leaves the rest to
        // run.
        unregisterDiagnosticsReceiver()
        runCatching { if (lowLatencyWifiLock?.isHeld == true) lowLatencyWifiLock.release() }
        runCatching { if (highPerformanceWifiLock.isHeld) highPerformanceWifiLock.release() }
        runCatching { if (wakeLock.isHeld) wakeLock.release() }
        AjaLog.event("POWER", "SESSION_LOCKS_RELEASED")
    }

    private fun registerDiagnosticsReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        runCatching {
            // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver; the screen and
            // power actions are system broadcasts, so they still arrive.
            ContextCompat.registerReceiver(appContext, powerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // The flag is set only after registration succeeds, so a failed attempt is tried again
            // on the next acquire.
            receiverRegistered = true
        }.onFailure { AjaLog.w("POWER", "diagnostics receiver registration failed", it) }
    }

    private fun unregisterDiagnosticsReceiver() {
        if (!receiverRegistered) return
        // The flag is cleared before unregistering, so a throwing unregister still leaves the
        // manager able to register again.
        receiverRegistered = false
        runCatching { appContext.unregisterReceiver(powerReceiver) }
    }
}
