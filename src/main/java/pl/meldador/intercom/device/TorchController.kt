package pl.meldador.intercom.device

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.meldador.intercom.core.AjaLog

/**
 * Rear torch controller with a tally-light mode.
 *
 * In *talent mode* the torch is held steady on (not strobing). The controller:
 *  - registers a [CameraManager.TorchCallback] to know the true hardware state;
 *  - wraps every `setTorchMode` in a try/catch (never crash);
 *  - re-arms the light when it gets knocked off, rate-limited to ≤1 re-arm per
 *    [REARM_MIN_INTERVAL_MS] to avoid ping-pong;
 *  - yields to the [blink] strobe (which owns the torch while it runs);
 *  - logs `UNAVAILABLE` when the torch cannot be used.
 *
 * [setTalentLight] adds the non-strobing steady mode next to the [blink]/[stop] strobe.
 */
class TorchController(context: Context) {

    private val appContext = context.applicationContext
    private val cameraManager = runCatching {
        appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }.getOrNull()

    private val cameraId: String? by lazy { findFlashCameraId() }

    private val lock = Any()
    @Volatile private var torchOn = false          // true hardware state
    @Volatile private var talentDesired = false    // what the app wants
    private var activeBlinks = 0                   // >0 while a strobe owns the torch
    private val blinking get() = activeBlinks > 0
    private var lastRearmAtMs = 0L
    private var callbackRegistered = false
    private var blinkJob: Job? = null
    private var lastLoggedState: String? = null

    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(id: String, enabled: Boolean) {
            // Callbacks for other cameras are ignored.
            if (id != cameraId) return
            synchronized(lock) {
                torchOn = enabled
                // Someone else (or the OS) dropped our light → re-arm once,
                // rate-limited, and only if talent mode still wants it.
                if (!enabled && talentDesired && !blinking) {
                    // Limits re-arms to one per interval. If the light drops at 0 ms and again at
                    // 400 ms, only the first drop re-arms it, so two owners cannot fight over the
                    // torch.
                    val now = System.currentTimeMillis()
                    if (now - lastRearmAtMs >= REARM_MIN_INTERVAL_MS) {
                        lastRearmAtMs = now
                        setTorchLocked(true)
                    }
                }
            }
        }

        override fun onTorchModeUnavailable(id: String) {
            if (id != cameraId) return
            synchronized(lock) { torchOn = false }
            if (talentDesired) logTalent("UNAVAILABLE", "camera in use")
        }
    }

    private fun findFlashCameraId(): String? {
        val manager = cameraManager ?: return null
        return runCatching {
            manager.cameraIdList.firstOrNull { id ->
                val chars = manager.getCameraCharacteristics(id)
                // The key may be missing, so compare to true instead of unwrapping.
                val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                hasFlash && chars.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            }
        }.getOrNull()
    }

    /** Caller must hold [lock]. Wraps setTorchMode so failures never crash. */
    private fun setTorchLocked(on: Boolean): Boolean {
        val manager = cameraManager ?: return false
        val id = cameraId ?: return false
        return try {
            manager.setTorchMode(id, on)
            // Set before the callback confirms it, so the state is right even if no callback
            // arrives.
            torchOn = on
            true
        } catch (t: Throwable) {
            AjaLog.w("ERROR", "torch mode $on failed", t)
            false
        }
    }

    private fun logTalent(state: String, detail: String = "") {
        // Log transitions only, to avoid spamming during re-arm cycles.
        if (lastLoggedState == state) return
        lastLoggedState = state
        AjaLog.event("TALLY_TORCH", state, detail)
    }

    /**
     * Talent (tally) mode: hold the torch steady on while [on], off when
     * released. Steady light does not strobe. Yields to an in-progress blink.
     */
    fun setTalentLight(on: Boolean) {
        runCatching {
            synchronized(lock) {
                // Returns early only when nothing would change: already off, or already on with
                // the torch lit or a strobe running. A lost light with talent mode still wanted
                // falls through and retries.
                if (talentDesired == on && (!on || torchOn || blinking)) return
                talentDesired = on
                if (on) {
                    if (cameraId == null) {
                        logTalent("UNAVAILABLE", "no flash")
                        return@synchronized
                    }
                    registerCallbackLocked()
                    if (!blinking) {
                        if (setTorchLocked(true)) logTalent("ON") else
                            logTalent("UNAVAILABLE", "setTorchMode failed")
                    }
                } else {
                    // Turns the torch off whenever a flash camera exists, even if torchOn reads
                    // false.
                    if (!blinking && (torchOn || cameraId != null)) setTorchLocked(false)
                    logTalent("OFF")
                }
            }
        }.onFailure { AjaLog.w("ERROR", "talent light failed", it) }
    }

    /** Registers the torch callback once, on the main looper. Caller holds lock. */
    private fun registerCallbackLocked() {
        if (callbackRegistered) return
        val manager = cameraManager ?: return
        // Stays false when registration throws, so the next talent-on call tries again.
        callbackRegistered = runCatching {
            manager.registerTorchCallback(
                torchCallback,
                Handler(Looper.getMainLooper()),
            )
        }.isSuccess
    }

    /**
     * Strobe the torch (on [onMs], off [offMs]) for [totalDurationMs]. The
     * strobe bypasses talent mode while it runs; when it ends the torch
     * returns to the talent-mode state.
     */
    fun blink(scope: CoroutineScope, totalDurationMs: Long, onMs: Long = 300L, offMs: Long = 200L) {
        if (cameraId == null) return
        blinkJob?.cancel()
        blinkJob = scope.launch {
            // A counter rather than a flag: the cancelled previous job may run its finally after
            // this job has started, and must not restore talent state under a running strobe.
            synchronized(lock) { activeBlinks += 1 }
            try {
                // The end time is checked only at the top of each cycle, so the last cycle can
                // overrun. With 1100 ms and 300/200, cycles start at 0, 500 and 1000, and the
                // torch goes dark at 1500.
                val endAt = System.currentTimeMillis() + totalDurationMs
                while (System.currentTimeMillis() < endAt) {
                    synchronized(lock) { setTorchLocked(true) }
                    delay(onMs)
                    synchronized(lock) { setTorchLocked(false) }
                    delay(offMs)
                }
            } finally {
                synchronized(lock) {
                    activeBlinks = activeBlinks - 1
                    // Only the last strobe to finish hands the torch back to talent mode.
                    if (!blinking) setTorchLocked(talentDesired)
                }
            }
        }
    }

    /** Cancels any in-progress blink and restores the talent-mode state. */
    fun stop() {
        blinkJob?.cancel()
        blinkJob = null
        synchronized(lock) {
            // A cancelled strobe whose finally has not run yet still counts as blinking, so the
            // restore is left to that finally.
            if (!blinking && torchOn != talentDesired) setTorchLocked(talentDesired)
        }
    }

    fun release() {
        blinkJob?.cancel()
        blinkJob = null
        runCatching {
            synchronized(lock) {
                talentDesired = false
                if (torchOn) setTorchLocked(false)
                if (callbackRegistered) {
                    runCatching { cameraManager?.unregisterTorchCallback(torchCallback) }
                    callbackRegistered = false
                }
            }
        }
        // Cleared so the next session logs its first state again.
        lastLoggedState = null
    }

    private companion object {
        // Never re-arm the light more often than this (anti ping-pong).
        const val REARM_MIN_INTERVAL_MS = 1_000L
    }
}
