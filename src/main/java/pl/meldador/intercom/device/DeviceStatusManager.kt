/*
 * Watches the system battery broadcast, turns each intent into a BatteryStatus and notifies a
 * listener only when the level, charging flag or status text differs from the previous snapshot.
 * start registers a receiver once and sends the sticky intent returned at registration through the
 * same path, so the listener hears the current state at once. stop unregisters it. The latest
 * snapshot sits in a volatile field that current() can read from any thread.
 */
package pl.meldador.intercom.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class DeviceStatusManager(private val context: Context) {

    interface Listener {
        fun onBatteryChanged(status: BatteryStatus)
    }

    /**
     * Non-null while registered; start uses it to ignore repeated calls and stop uses it as the
     * handle to unregister.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Written when an intent is handled and read by current(); it stays null until the first
     * intent is parsed.
     */
    @Volatile
    private var last: BatteryStatus? = null

    fun current(): BatteryStatus? = last

    fun start(listener: Listener) {
        // A second start while registered keeps the first listener and drops the new one.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                handleIntent(intent, listener)
            }
        }
        receiver = r
        // BATTERY_CHANGED is sticky, so registration returns the current state right away.
        val sticky = context.registerReceiver(r, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (sticky != null) {
            handleIntent(sticky, listener)
        }
    }

    private fun handleIntent(intent: Intent, listener: Listener) {
        val status = parse(intent)
        // prev is captured before overwriting so the change test compares against the earlier
        // snapshot; last is updated even when the listener is not called.
        val prev = last
        last = status
        if (hasMeaningfulChange(prev, status)) listener.onBatteryChanged(status)
    }

    fun stop() {
        val r = receiver ?: return
        // Failures from unregistering are swallowed, so the field is still cleared and a later
        // start can register again.
        runCatching { context.unregisterReceiver(r) }
        receiver = null
    }

    private fun hasMeaningfulChange(prev: BatteryStatus?, next: BatteryStatus): Boolean {
        if (prev == null) return true
        // timestampMs is left out, so identical readings at different times do not notify the
        // listener.
        return prev.level != next.level || prev.charging != next.charging || prev.status != next.status
    }

    private fun parse(intent: Intent): BatteryStatus {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: level 45 and scale 200 give 4500 / 200 = 22 after integer division; a missing
        // level or a scale of zero or less yields null.
        val pct = if (level >= 0 && scale > 0) ((level * 100) / scale).coerceIn(0, 100) else null

        val statusRaw = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

        // FULL counts as charging. For an unrecognised status, a positive plugged value means
        // charging, and anything else leaves the value unknown (null).
        val charging = when (statusRaw) {
            BatteryManager.BATTERY_STATUS_CHARGING -> true
            BatteryManager.BATTERY_STATUS_FULL -> true
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> false
            else -> if (plugged > 0) true else null
        }

        val statusText = when (statusRaw) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
            else -> null
        }

        return BatteryStatus(
            level = pct,
            charging = charging,
            status = statusText,
            timestampMs = System.currentTimeMillis()
        )
    }
}
