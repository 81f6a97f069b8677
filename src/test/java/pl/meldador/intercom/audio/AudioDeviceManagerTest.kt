/*
 * Checks how AudioDeviceManager keeps a Bluetooth SCO headset applied on the legacy path and when
 * it gives up. Each test fakes the output device list on the shadow AudioManager, starts the
 * manager and then sends an SCO-disconnected broadcast to see whether the manager turns SCO back
 * on. The manager's callback appends every AudioRouteSnapshot to a list, and the tests read its
 * last entry. SDK_INT is forced to R before each test and restored after, so the legacy path is
 * taken.
 */
package pl.meldador.intercom.audio

import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The builder gives every device id 0 and no port role; a host's devices have their own ids. */
internal fun device(type: Int, id: Int, source: Boolean = false): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // The id lives on the port's handle and the role on the port itself, so both are set by
        // reflection after building. Only the source flag sets mRole to 1.
        val port = ReflectionHelpers.getField<Any>(it, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        if (source) ReflectionHelpers.setField(port, "mRole", 1)
    }

/** Routing below Android 12, where a Bluetooth headset is reached through the legacy SCO link. */
@RunWith(RobolectricTestRunner::class)
class AudioDeviceManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val snapshots = mutableListOf<AudioRouteSnapshot>()
    /**
     * Every route snapshot the manager reports is appended here, so the last element is the
     * current state.
     */
    private val manager = AudioDeviceManager(app) { snapshots += it }

    /** The manifest's own signature permission, which a device grants at install, guards the SCO receiver. */
    @Before
    fun belowAndroid12() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        shadowOf(app).grantPermissions("${app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
    }

    @After
    fun restore() {
        // The manager is stopped before SDK_INT is put back, so its receiver and pending retries
        // end with the test that started them.
        manager.stop()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }

    /**
     * Ids start at 1, so with SCO and speaker the SCO device gets 1 and the speaker 2, and none
     * share the builder's default 0.
     */
    private fun outputs(vararg types: Int) =
        shadowOf(audio).setOutputDevices(types.mapIndexed { index, type -> device(type, index + 1) })

    private fun start() = manager.start(null, null, null, null, false)

    /** Tells whether a SCO broadcast makes the manager apply the headset again. */
    @Suppress("DEPRECATION")
    private fun reappliedOnScoDrop(): Boolean {
        // SCO is switched off first, so a true result can only come from the manager reacting to
        // the broadcast.
        audio.isBluetoothScoOn = false
        app.sendBroadcast(
            Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED),
        )
        // Idling the main looper delivers the broadcast and runs whatever the manager posts before
        // the flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        return audio.isBluetoothScoOn
    }

    @Test
    fun scoHeadsetStopsBeingAppliedOnceItsRetriesAreSpentAndGetsThemBackAfterARestart() {
        outputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        start()
        assertTrue(reappliedOnScoDrop())
        // Both retries, 3 s apart, go by without the link coming up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertFalse(reappliedOnScoDrop())
        assertFalse(snapshots.last().ready)

        // Stopping and starting again restores the retry budget, so the next drop is reapplied.
        manager.stop()
        start()
        assertTrue(reappliedOnScoDrop())
    }

    @Test
    fun hearingAidIsReadyWithoutAScoLink() {
        // A hearing aid is not reached over SCO, so the route is ready without any link coming up.
        outputs(AudioDeviceInfo.TYPE_HEARING_AID)
        start()
        assertTrue(snapshots.last().ready)
    }
}
