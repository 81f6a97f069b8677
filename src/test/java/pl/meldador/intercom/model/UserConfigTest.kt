/*
 * Checks managedUserConfigFromJson, which reads server-managed settings: locked talk and listen
 * selections, effective and apply lists, video TX routing, locked audio flags and a volume-reset
 * timestamp. It also checks how applyTo merges those settings into local audio settings and how
 * reportableAudioJson reports manual changes.
 */
package pl.meldador.intercom.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserConfigTest {
    private fun parse(json: String) = managedUserConfigFromJson(JSONObject(json))

    @Test
    fun parsesListsModeAndResetKeepingNullApartFromEmptyAndLocksOnlyWithEffectiveList() {
        // A blank channel id is dropped. A null list, an empty list and a list that is not an
        // array ("x") stay apart. A volumeResetAt of 0 counts as absent.
        val config = parse("""{"routing":{"talk":{"locked":true,"channels":["1"," ","2"]},"listen":{"locked":true,"channels":null},
            "videoTx":{"mode":"INDEPENDENT","selectedVideoTxChannelIds":["3"]}},"effective":{"talkChannels":[]},
            "apply":{"listenChannels":"x"},"controls":{"volumeResetAt":0}}""")
        assertEquals(ManagedSelection(true, listOf("1", "2")), config.talk)
        assertEquals(listOf(null, emptyList<String>(), null, null), listOf(config.listen.channels, config.effectiveTalk, config.applyListen, config.controls.volumeResetAt))
        assertEquals(VideoTxRoutingMode.INDEPENDENT to listOf("3"), config.videoTxRoutingMode to config.selectedVideoTxChannelIds)
        // Talk is locked because an effective talk list exists, even though that list is empty.
        // Listen has a lock but no effective list, so it is not locked.
        assertEquals(true to false, config.talkSelectionLocked to config.listenSelectionLocked)
        val top = parse("""{"videoTxRoutingMode":"independent","selectedVideoTxChannelIds":["5"],
            "routing":{"videoTx":{"mode":"INDEPENDENT","selectedVideoTxChannelIds":["3"]}}}""")
        // Top-level video fields win over routing.videoTx. The lowercase top-level mode is not
        // taken as INDEPENDENT, so FOLLOW_TALK results.
        assertEquals(VideoTxRoutingMode.FOLLOW_TALK to listOf("5"), top.videoTxRoutingMode to top.selectedVideoTxChannelIds)
        // The reset time 200 is pending only while the value passed in is older. At 199 it returns
        // 200, and at 200 it returns null.
        assertEquals(listOf(200L, null), parse("""{"controls":{"volumeResetAt":200}}""").let { listOf(it.pendingVolumeReset(199), it.pendingVolumeReset(200)) })
    }

    @Test
    fun onlyLockedValuesOverrideAndOnlyUnlockedManualValuesAreReported() {
        // aec is locked with a value, ns is locked with a null value, and agc has a value but no
        // lock.
        val config = parse("""{"audio":{"aec":{"locked":true,"value":false},"ns":{"locked":true,"value":null},"agc":{"value":false}}}""")
        val local = AudioSettings(echoCancellation = true, noiseSuppression = true, autoGainControl = true)
        // Only the locked, non-null aec overrides the local setting.
        assertEquals(local.copy(echoCancellation = false), config.applyTo(local))
        val report = config.reportableAudioJson(local, manual = true)
        // Locked keys are reported as null. The unlocked agc carries the local value true, but
        // only when the change was manual.
        assertEquals(listOf(true, true, false), listOf("aec", "ns", "agc").map { report.isNull(it) })
        assertEquals(true, report.getBoolean("agc"))
        assertEquals(true, config.reportableAudioJson(local, manual = false).isNull("agc"))
    }
}
