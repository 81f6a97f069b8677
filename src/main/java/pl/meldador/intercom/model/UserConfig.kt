/*
 * Reads the server's managed user configuration from JSON and applies its locks to local state.
 * managedUserConfigFromJson falls back to defaults for any missing section. The extensions then
 * report which selections and controls are locked, override audio settings with locked values, and
 * build the report of audio values the user may still change. Audio flags are always looked up by
 * the keys aec, ns and agc.
 */
package pl.meldador.intercom.model

import org.json.JSONObject

/**
 * Locked only when the selection is flagged locked and an effective list exists, even an empty
 * one; listen below follows the same rule.
 */
val ManagedUserConfig.talkSelectionLocked: Boolean
    get() = talk.locked && effectiveTalk != null

val ManagedUserConfig.listenSelectionLocked: Boolean
    get() = listen.locked && effectiveListen != null

val ManagedUserConfig.volumesLocked: Boolean
    get() = controls.volumesLocked

val ManagedUserConfig.advancedLocked: Boolean
    get() = controls.advancedLocked

/**
 * Any key other than aec or ns resolves to agc.
 */
fun ManagedUserConfig.audioFlag(key: String): ManagedFlag = when (key) {
    "aec" -> aec
    "ns" -> ns
    else -> agc
}

fun ManagedUserConfig.managedAudioValue(key: String): Boolean? {
    val flag = audioFlag(key)
    // An unlocked flag, or a locked flag with no value, gives null.
    return flag.value.takeIf { flag.locked }
}

/**
 * A null from managedAudioValue keeps the user's setting: with aec locked to false and ns
 * unlocked, echoCancellation becomes false and noiseSuppression is unchanged.
 */
fun ManagedUserConfig.applyTo(settings: AudioSettings): AudioSettings {
    val aec = managedAudioValue("aec") ?: settings.echoCancellation
    val ns = managedAudioValue("ns") ?: settings.noiseSuppression
    val agc = managedAudioValue("agc") ?: settings.autoGainControl

    return settings.copy(
        echoCancellation = aec,
        noiseSuppression = ns,
        autoGainControl = agc,
    )
}

/**
 * With volumeResetAt 200, appliedAt 150 gives 200 and appliedAt 200 gives null, so each reset is
 * reported once.
 */
fun ManagedUserConfig.pendingVolumeReset(appliedAt: Long): Long? =
    controls.volumeResetAt?.takeIf { it > appliedAt }

private fun JSONObject.optStringList(key: String): List<String>? {
    // A missing, null or non-array value gives null, so callers can tell absent from empty; blank
    // entries are dropped.
    if (isNull(key)) return null
    val array = optJSONArray(key) ?: return null
    return (0 until array.length()).mapNotNull { index ->
        array.optString(index)?.takeIf { it.isNotBlank() }
    }
}

private fun selection(json: JSONObject?): ManagedSelection {
    if (json == null) return ManagedSelection()
    return ManagedSelection(
        locked = json.optBoolean("locked", false),
        channels = json.optStringList("channels"),
    )
}

/**
 * A JSON-null or missing value leaves the flag's value null rather than false.
 */
private fun flag(json: JSONObject?): ManagedFlag {
    if (json == null) return ManagedFlag()
    return ManagedFlag(
        locked = json.optBoolean("locked", false),
        value = if (json.isNull("value")) null else json.optBoolean("value"),
    )
}

fun managedUserConfigFromJson(json: JSONObject?): ManagedUserConfig {
    if (json == null) return ManagedUserConfig()

    val routing = json.optJSONObject("routing")
    val audio = json.optJSONObject("audio")
    val controls = json.optJSONObject("controls")
    val effective = json.optJSONObject("effective")
    val apply = json.optJSONObject("apply")
    val videoTx = routing?.optJSONObject("videoTx")
    // A non-blank top-level videoTxRoutingMode wins over routing.videoTx.mode; anything but
    // exactly INDEPENDENT, including absence, becomes FOLLOW_TALK.
    val rawMode = json.optString("videoTxRoutingMode").takeIf { it.isNotBlank() }
        ?: videoTx?.optString("mode")
    val mode = if (rawMode == VideoTxRoutingMode.INDEPENDENT.name) {
        VideoTxRoutingMode.INDEPENDENT
    } else {
        VideoTxRoutingMode.FOLLOW_TALK
    }
    // Same precedence as the mode; absent in both places gives an empty list.
    val selectedVideo = json.optStringList("selectedVideoTxChannelIds")
        ?: videoTx?.optStringList("selectedVideoTxChannelIds")
        ?: emptyList()

    // A missing or non-positive volumeResetAt becomes null, and revision defaults to 0.
    return ManagedUserConfig(
        revision = json.optLong("revision", 0),
        talk = selection(routing?.optJSONObject("talk")),
        listen = selection(routing?.optJSONObject("listen")),
        videoTxRoutingMode = mode,
        selectedVideoTxChannelIds = selectedVideo,
        videoTxSelectionLocked = videoTx?.optBoolean("locked", false) ?: false,
        aec = flag(audio?.optJSONObject("aec")),
        ns = flag(audio?.optJSONObject("ns")),
        agc = flag(audio?.optJSONObject("agc")),
        controls = ManagedControls(
            volumesLocked = controls?.optJSONObject("volumes")?.optBoolean("locked", false) ?: false,
            advancedLocked = controls?.optJSONObject("advanced")?.optBoolean("locked", false) ?: false,
            volumeResetAt = controls?.optLong("volumeResetAt", 0)
                ?.takeIf { it > 0 },
        ),
        effectiveTalk = effective?.optStringList("talkChannels"),
        effectiveListen = effective?.optStringList("listenChannels"),
        applyTalk = apply?.optStringList("talkChannels"),
        applyListen = apply?.optStringList("listenChannels"),
    )
}

// Only unlocked, manually chosen values are reported; everything else is sent as null.
fun ManagedUserConfig.reportableAudioJson(settings: AudioSettings?, manual: Boolean): JSONObject {
    return JSONObject().apply {
        listOf("aec", "ns", "agc").forEach { key ->
            val flag = audioFlag(key)
            if (!flag.locked && manual && settings != null) {
                put(
                    key,
                    when (key) {
                        "aec" -> settings.echoCancellation
                        "ns" -> settings.noiseSuppression
                        else -> settings.autoGainControl
                    },
                )
            } else {
                // Every key is always written, so the object has all three keys even when nothing
                // is reportable.
                put(key, JSONObject.NULL)
            }
        }
    }
}
