/*
 * Keeps the login session and the app's intercom, audio, video and preset state in a private
 * preferences file, and two UI flags in a second preferences file. The session token never goes
 * into plain preferences: saveSession hands it to SecureCredentialStore, and loading reads it back
 * from there, moving any old plain copy over first. Reads go through loadSession, then
 * loadRememberedSession, then loadRememberedSessionRaw. The session_active flag separates an
 * active session from one that is only remembered: deactivateSession keeps the session loadable as
 * remembered, while clearSession erases the token so neither loader returns it. Unknown enum names
 * and out-of-range ports fall back to defaults or to null rather than throwing.
 */
package pl.meldador.intercom.data

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.ConnectionMode
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.InternetMode
import pl.meldador.intercom.model.LatencyProfile
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.model.VideoTxRoutingMode
import pl.meldador.intercom.model.pttxPresetsFromJson
import pl.meldador.intercom.model.pttxPresetsFromJsonOrNull
import pl.meldador.intercom.model.pttxPresetsToJson
import pl.meldador.intercom.network.RemoteAccessPolicy
import pl.meldador.intercom.video.VideoProfile
import pl.meldador.intercom.video.VideoPublishSettings

/**
 * Computed by RemoteAccessPolicy from the three stored endpoints on every access; nothing is
 * cached.
 */
val StoredSession.effectiveSecondaryServer: ServerConfig?
    get() = RemoteAccessPolicy.effectiveSecondary(cloudServer, secondaryServer, advertisedPublicServer)

/**
 * A null advert returns the receiver unchanged. Otherwise the policy's decision replaces
 * cloudServer and advertisedPublicServer.
 */
fun StoredSession.withRemoteAccess(advert: RemoteAccessPolicy.Advert?): StoredSession {
    val advertised = advert ?: return this
    val decision = RemoteAccessPolicy.apply(
        RemoteAccessPolicy.Remembered(cloudServer, advertisedPublicServer),
        advertised,
    )
    // Drugi serwer o tym samym hoscie i porcie co ogloszony adres publiczny jest pomijany.
    val advertisedPublic = decision.advertisedPublic
    // Compared against the decision's advertised address, not the previously stored one. For
    // example, secondary "EDGE":443 against advertised "edge":443 becomes null, while the same
    // host with a different port is kept.
    val secondary =
        if (secondaryServer == null) {
            null
        } else if (
            advertisedPublic != null &&
            advertisedPublic.host.equals(secondaryServer.host, ignoreCase = true) &&
            advertisedPublic.port == secondaryServer.port
        ) {
            null
        } else {
            secondaryServer
        }
    // Returns the same instance when all three fields are equal under equals, so no copy is made
    // when nothing changed.
    return if (decision.cloud == cloudServer &&
        decision.advertisedPublic == advertisedPublicServer &&
        secondary == secondaryServer
    ) {
        this
    } else {
        copy(
            cloudServer = decision.cloud,
            advertisedPublicServer = decision.advertisedPublic,
            secondaryServer = secondary,
        )
    }
}

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("aja_intercom_native", Context.MODE_PRIVATE)
    private val publicPrefs = context.getSharedPreferences("aja_publication_ui", Context.MODE_PRIVATE)

    /**
     * Copies a flag only when the public file lacks it and the old file has it. The old value is
     * not removed, and apply writes in the background. Only prefs and publicPrefs, declared above,
     * are used here, since initializers run in textual order.
     */
    init {
        // UI flags moved to the public preferences file; copy values still held in the old file.
        val publicKeys = listOf(
            "presence_users_view",
            "cam_long_press_hint_seen"
        )
        publicKeys.forEach { key ->
            if (!publicPrefs.contains(key) && prefs.contains(key)) {
                publicPrefs.edit().putBoolean(key, prefs.getBoolean(key, false)).apply()
            }
        }
    }

    private val credentials = SecureCredentialStore(context.applicationContext)

    /**
     * The token is committed first. A blank token or a failed commit throws before any other field
     * is written. The remaining fields are then written in one editor with apply, which also drops
     * the plain "token" and "mode" keys.
     */
    fun saveSession(session: StoredSession) {
        credentials.save(session.token)
        val editor = prefs.edit()
            .putString("token_issuer_kind", session.tokenIssuerKind.name)
            .putString("primary_kind", session.server.kind.name)
            .putString("host", session.server.host)
            .putInt("port", session.server.port)
            .putString("username", session.username)
            .putBoolean("session_active", true)
            .remove("token")
            .remove("mode")
        // An explicit serverId takes precedence over the primary server's edgeId. A null or blank
        // result removes the stored id.
        val edgeId = session.serverId ?: session.server.edgeId
        if (edgeId.isNullOrBlank()) editor.remove("server_id") else editor.putString("server_id", edgeId)
        val secondary = session.secondaryServer
        if (secondary != null) {
            editor.putString("secondary_host", secondary.host)
                .putInt("secondary_port", secondary.port)
                .remove("secondary_mode")
        } else {
            editor.remove("secondary_host").remove("secondary_port").remove("secondary_mode")
        }
        val cloud = session.cloudServer
        if (cloud != null) {
            editor.putString("cloud_host", cloud.host)
                .putInt("cloud_port", cloud.port)
        } else {
            editor.remove("cloud_host").remove("cloud_port")
        }
        val advertisedPublicServer = session.advertisedPublicServer
        if (advertisedPublicServer != null) {
            editor.putString("advertised_public_host", advertisedPublicServer.host)
                .putInt("advertised_public_port", advertisedPublicServer.port)
        } else {
            editor.remove("advertised_public_host").remove("advertised_public_port")
        }
        editor.apply()
    }

    /**
     * A missing session_active key counts as active. Only an explicit false hides the remembered
     * session.
     */
    fun loadSession(): StoredSession? {
        val session = loadRememberedSession() ?: return null
        if (prefs.contains("session_active") && !prefs.getBoolean("session_active", false)) return null
        return session
    }

    /**
     * The stored server id is applied as the edge id to the primary, secondary and advertised
     * endpoints. The cloud server keeps its own.
     */
    fun loadRememberedSession(): StoredSession? {
        val session = loadRememberedSessionRaw() ?: return null
        val serverId = session.serverId
        return session.copy(
            server = session.server.withEdgeId(serverId),
            secondaryServer = session.secondaryServer?.withEdgeId(serverId),
            advertisedPublicServer = session.advertisedPublicServer?.withEdgeId(serverId)
        )
    }

    /**
     * The order matters: a missing host returns null before the token is touched. The port is
     * read, and possibly migrated, before the token, so that rewrite happens even when no token is
     * found. The range check comes last.
     */
    private fun loadRememberedSessionRaw(): StoredSession? {
        val host = prefs.getString("host", null) ?: return null
        val port = migrateLegacyPort("port", prefs.getInt("port", -1))
        val token = loadOrMigrateToken() ?: return null
        // A missing port reads as -1, which is outside this range, so the whole session is null.
        if (port !in 1..65535) return null

        // A missing or unknown kind name falls back to LOCAL_EDGE. The token issuer kind below is
        // handled the same way.
        val primaryKind = runCatching {
            EndpointKind.valueOf(prefs.getString("primary_kind", null) ?: EndpointKind.LOCAL_EDGE.name)
        }.getOrDefault(EndpointKind.LOCAL_EDGE)
        val primaryServer = ServerConfig(host, port, primaryKind)
        val username = prefs.getString("username", "") ?: ""
        val secondaryServer = loadSecondaryServer()
        val serverId = prefs.getString("server_id", null)?.takeIf { it.isNotBlank() }
        val cloudServer = loadCloudServer()
        val advertisedPublicServer = loadAdvertisedPublicServer()
        val issuerKind = runCatching {
            EndpointKind.valueOf(prefs.getString("token_issuer_kind", null) ?: EndpointKind.LOCAL_EDGE.name)
        }.getOrDefault(EndpointKind.LOCAL_EDGE)
        return StoredSession(primaryServer, token, username, secondaryServer = secondaryServer, serverId = serverId, cloudServer = cloudServer, advertisedPublicServer = advertisedPublicServer, tokenIssuerKind = issuerKind)
    }

    fun forgetServerId() {
        prefs.edit { remove("server_id") }
    }

    /**
     * A blank id is ignored, so it never replaces a stored one.
     */
    fun attachServerId(serverId: String) {
        if (serverId.isBlank()) return
        prefs.edit { putString("server_id", serverId) }
    }

    // Moves a token kept in plain preferences into the secure store.
    private fun loadOrMigrateToken(): String? {
        // credentials.load() itself erases ciphertext it cannot decrypt, in which case the lookup
        // falls through to the plain key.
        val secureToken = credentials.load()
        if (secureToken != null) return secureToken
        val legacyToken = prefs.getString("token", null)?.takeIf { it.isNotBlank() } ?: return null
        // If the encrypted save throws, the plain token is still deleted and null is returned, so
        // that session is no longer loadable.
        return runCatching {
            credentials.save(legacyToken)
            prefs.edit().remove("token").commit()
            legacyToken
        }.getOrElse {
            prefs.edit().remove("token").commit()
            null
        }
    }

    /**
     * The secondary server is always given kind MANUAL_PUBLIC, and its port is migrated the same
     * way as the primary port.
     */
    private fun loadSecondaryServer(): ServerConfig? {
        val host = prefs.getString("secondary_host", null)?.takeIf { it.isNotBlank() } ?: return null
        val port = migrateLegacyPort("secondary_port", prefs.getInt("secondary_port", -1))
        if (port !in 1..65535) return null
        return ServerConfig(host, port, EndpointKind.MANUAL_PUBLIC)
    }

    /**
     * Unlike the primary and secondary ports, the advertised and cloud ports are not migrated.
     */
    private fun loadAdvertisedPublicServer(): ServerConfig? {
        val host = prefs.getString("advertised_public_host", null)?.takeIf { it.isNotBlank() } ?: return null
        val port = prefs.getInt("advertised_public_port", -1)
        if (port !in 1..65535) return null
        return ServerConfig(host, port, EndpointKind.MANUAL_PUBLIC)
    }

    private fun loadCloudServer(): ServerConfig? {
        val host = prefs.getString("cloud_host", null)?.takeIf { it.isNotBlank() } ?: return null
        val port = prefs.getInt("cloud_port", -1)
        if (port !in 1..65535) return null
        return ServerConfig(host, port, EndpointKind.AJA_CLOUD)
    }

    // Rewrites a stored legacy port to the current one.
    private fun migrateLegacyPort(key: String, port: Int): Int {
        if (port != LEGACY_NATIVE_PORT) return port
        prefs.edit().putInt(key, CURRENT_NATIVE_PORT).apply()
        return CURRENT_NATIVE_PORT
    }

    fun forgetCloudServer() {
        prefs.edit { remove("cloud_host").remove("cloud_port") }
    }

    /**
     * Removes the encrypted token and any plain one and marks the session inactive. Host, username
     * and other fields remain, but loadRememberedSession returns null because no token is left.
     */
    fun clearSession() {
        credentials.clear()
        prefs.edit()
            .remove("token")
            .putBoolean("session_active", false)
            .commit()
    }

    /**
     * Leaves the token in place, so loadRememberedSession still returns the session while
     * loadSession returns null.
     */
    fun deactivateSession() {
        prefs.edit()
            .putBoolean("session_active", false)
            .commit()
    }

    var microphoneSuspendedByAndroid: Boolean
        get() = prefs.getBoolean("microphone_suspended_by_android", false)
        set(value) {
            prefs.edit()
                .putBoolean("microphone_suspended_by_android", value)
                .commit()
        }

    /**
     * Clears the latch saved by saveIntercomState and the microphone suspension flag in one
     * synchronous commit.
     */
    fun releaseSessionIntent() {
        prefs.edit()
            .putBoolean("latch", false)
            .remove("microphone_suspended_by_android")
            .commit()
    }

    fun saveConnectionMode(mode: ConnectionMode) {
        prefs.edit().putString("connection_mode", mode.name).apply()
    }

    /**
     * A missing or unrecognised stored name gives AUTO.
     */
    fun loadConnectionMode(): ConnectionMode =
        runCatching { ConnectionMode.valueOf(prefs.getString("connection_mode", ConnectionMode.AUTO.name)!!) }
            .getOrDefault(ConnectionMode.AUTO)

    fun saveInternetMode(mode: InternetMode) {
        prefs.edit { putString("internet_mode", mode.name) }
    }

    /**
     * Unlike the connection mode, this returns null, not a default, when nothing was saved or the
     * stored name is unknown.
     */
    fun loadInternetMode(): InternetMode? =
        prefs.getString("internet_mode", null)?.let { value -> runCatching { InternetMode.valueOf(value) }.getOrNull() }

    /**
     * A null or blank id removes the key, so the loader returns either null or a non-blank id
     * written here.
     */
    fun savePreferredServerId(serverId: String?) {
        prefs.edit {
            if (serverId.isNullOrBlank()) remove("preferred_server_id")
            else putString("preferred_server_id", serverId)
        }
    }

    fun loadPreferredServerId(): String? = prefs.getString("preferred_server_id", null)

    fun saveOrganization(code: String, displayName: String) {
        prefs.edit {
            putString("org_code", code)
            putString("org_name", displayName)
        }
    }

    /**
     * Null without a non-blank code. A missing or blank display name falls back to the code.
     */
    fun loadOrganization(): Pair<String, String>? {
        val code = prefs.getString("org_code", null)?.takeIf { it.isNotBlank() } ?: return null
        val name = prefs.getString("org_name", null)?.takeIf { it.isNotBlank() } ?: code
        return code to name
    }

    fun clearOrganization() {
        prefs.edit {
            remove("org_code")
            remove("org_name")
        }
    }

    fun savePresenceUsersView(usersView: Boolean) {
        publicPrefs.edit { putBoolean("presence_users_view", usersView) }
    }

    fun loadPresenceUsersView(): Boolean =
        publicPrefs.getBoolean("presence_users_view", false)

    fun saveCamHintSeen() {
        publicPrefs.edit { putBoolean("cam_long_press_hint_seen", true) }
    }

    fun loadCamHintSeen(): Boolean =
        publicPrefs.getBoolean("cam_long_press_hint_seen", false)

    /**
     * On Android, putString with null removes the key, so null ids are read back as null and not
     * as stale values.
     */
    fun saveVideoPublishSettings(settings: VideoPublishSettings) {
        prefs.edit().apply {
            putString("video_source_type", settings.sourceType)
            putString("video_display_name", settings.displayName)
            putString("video_profile", settings.profile.name)
            putString("video_camera_id", settings.cameraId)
            putBoolean("video_front_camera", settings.frontCamera)
            putBoolean("video_auto_quality", settings.autoQuality)
            putString("video_usb_device_id", settings.deviceId)
            putString("video_usb_device_key", settings.usbDeviceKey)
        }.apply()
    }

    fun loadVideoPublishSettings(): VideoPublishSettings {
        val rawDisplayName = prefs.getString("video_display_name", null)
        // Old fixed default names are replaced by the localized default.
        val legacyDisplayName = rawDisplayName == "View" ||
            rawDisplayName == "Widok" ||
            rawDisplayName == "Podgl?d" ||
            rawDisplayName == "Podgl\u0105d"
        // An unrecognised source type becomes "camera". The profile defaults to FULL_HD and auto
        // quality to true.
        return VideoPublishSettings(
            displayName = if (rawDisplayName == null || legacyDisplayName) UiText.get(R.string.vc_default_stream_name) else rawDisplayName,
            sourceType = prefs.getString("video_source_type", "camera")
                ?.takeIf { it in setOf("camera", "usb_capture") } ?: "camera",
            profile = runCatching {
                VideoProfile.valueOf(prefs.getString("video_profile", VideoProfile.FULL_HD.name)!!)
            }.getOrDefault(VideoProfile.FULL_HD),
            cameraId = prefs.getString("video_camera_id", null),
            deviceId = prefs.getString("video_usb_device_id", null),
            usbDeviceKey = prefs.getString("video_usb_device_key", null),
            frontCamera = prefs.getBoolean("video_front_camera", false),
            autoQuality = prefs.getBoolean("video_auto_quality", true)
        )
    }

    /**
     * Everything is written in one editor with apply. Volume maps are stored as JSON object
     * strings, and a null routeType is stored as -1.
     */
    fun saveIntercomState(
        selectedTalk: Set<String>, listening: Set<String>, detachedListen: Set<String>,
        videoAutoOff: Set<String>,
        videoTxRoutingMode: VideoTxRoutingMode = VideoTxRoutingMode.FOLLOW_TALK,
        selectedVideoTxChannelIds: Set<String> = emptySet(),
        latch: Boolean, keepAwake: Boolean, offlineBeepEnabled: Boolean,
        channelVolumes: Map<String, Double>, userVolumes: Map<String, Double>, routeId: String?, routeKey: String?, routeLabel: String?, routeType: Int?,
        audioInputSource: AudioInputSource, audio: AudioSettings, audioProcessingManual: Boolean, audioRouteManual: Boolean,
        endpointPreference: EndpointPreference = EndpointPreference.AUTO
    ) {
        prefs.edit().putStringSet("talk", selectedTalk).putStringSet("listen", listening)
            .putStringSet("detached_listen", detachedListen).putStringSet("video_auto_off", videoAutoOff)
            .putString("video_tx_routing_mode", videoTxRoutingMode.name)
            .putStringSet("selected_video_tx_channels", selectedVideoTxChannelIds)
            .putBoolean("latch", latch)
            .putBoolean("keep_awake", keepAwake).putBoolean("offline_beep", offlineBeepEnabled)
            .putString("channel_volumes", JSONObject(channelVolumes).toString())
            .putString("user_volumes", JSONObject(userVolumes).toString())
            .putString("route", routeId).putString("route_key", routeKey).putString("route_label", routeLabel).putInt("route_type", routeType ?: -1)
            .putString("audio_input_source", audioInputSource.name).putBoolean("aec", audio.echoCancellation).putBoolean("ns", audio.noiseSuppression)
            .putBoolean("agc", audio.autoGainControl).putBoolean("speech", audio.speechEnhancement).putBoolean("audio_processing_manual", audioProcessingManual).putBoolean("audio_route_manual", audioRouteManual)
            .putBoolean("reliability", audio.reliabilityMode).putString("latency", audio.latencyProfile.name)
            .putString("endpoint_preference", endpointPreference.name)
            .apply()
    }

    /**
     * Values read back by loadIntercomState, with defaults filled in for anything missing or
     * unparseable.
     */
    data class SavedIntercomState(
        val selectedTalk: Set<String>, val listening: Set<String>, val detachedListen: Set<String>,
        val videoAutoOff: Set<String>,
        val videoTxRoutingMode: VideoTxRoutingMode,
        val selectedVideoTxChannelIds: Set<String>,
        val latch: Boolean, val keepAwake: Boolean, val offlineBeepEnabled: Boolean,
        val channelVolumes: Map<String, Double>, val userVolumes: Map<String, Double>, val routeId: String?,
        val routeKey: String?, val routeLabel: String?, val routeType: Int?,
        val audioInputSource: AudioInputSource, val audio: AudioSettings,
        val audioProcessingManual: Boolean, val audioRouteManual: Boolean,
        val endpointPreference: EndpointPreference
    )

    fun loadIntercomState(): SavedIntercomState {
        /**
         * Blank or invalid JSON gives an empty map. A single non-numeric entry makes getDouble
         * throw, so the whole map is empty; for example {"a":0.5,"b":"x"} loads as an empty map.
         */
        fun volumes(value: String?): Map<String, Double> {
            if (value.isNullOrBlank()) return emptyMap()
            return runCatching {
                val json = JSONObject(value)
                json.keys().asSequence().associateWith { json.getDouble(it) }
            }.getOrDefault(emptyMap())
        }
        /**
         * A missing or unknown input source falls back to DEVICE.
         */
        val audioSource = runCatching { AudioInputSource.valueOf(prefs.getString("audio_input_source", AudioInputSource.DEVICE.name)!!) }.getOrDefault(AudioInputSource.DEVICE)
        val audio = AudioSettings(
            echoCancellation = prefs.getBoolean("aec", false), noiseSuppression = prefs.getBoolean("ns", false),
            autoGainControl = prefs.getBoolean("agc", false), speechEnhancement = prefs.getBoolean("speech", false),
            reliabilityMode = prefs.getBoolean("reliability", false),
            latencyProfile = runCatching { LatencyProfile.valueOf(prefs.getString("latency", LatencyProfile.AUTO.name)!!) }.getOrDefault(LatencyProfile.STANDARD)
        )
        /**
         * With the marker present, its stored value is used. Without it, for example when only
         * "ns" was stored as false, the manual flag becomes true; if every flag is absent or
         * stored as true, it is false.
         */
        val hasProcessingManualMarker = prefs.contains("audio_processing_manual")
        // Without the marker, any stored processing flag turned off counts as a manual choice.
        val inferredProcessingManual = listOf("aec", "ns", "agc", "speech").any {
            prefs.contains(it) && !prefs.getBoolean(it, true)
        }
        val endpointPreference = runCatching {
            EndpointPreference.valueOf(prefs.getString("endpoint_preference", EndpointPreference.AUTO.name)!!)
        }.getOrDefault(EndpointPreference.AUTO)
        /**
         * Each string set is copied with toSet, because Android does not allow callers to modify
         * the set returned by getStringSet.
         */
        return SavedIntercomState(
            selectedTalk = prefs.getStringSet("talk", emptySet())?.toSet() ?: emptySet(),
            listening = prefs.getStringSet("listen", emptySet())?.toSet() ?: emptySet(),
            detachedListen = prefs.getStringSet("detached_listen", emptySet())?.toSet() ?: emptySet(),
            videoAutoOff = prefs.getStringSet("video_auto_off", emptySet())?.toSet() ?: emptySet(),
            videoTxRoutingMode = runCatching {
                VideoTxRoutingMode.valueOf(
                    prefs.getString("video_tx_routing_mode", VideoTxRoutingMode.FOLLOW_TALK.name)!!
                )
            }.getOrDefault(VideoTxRoutingMode.FOLLOW_TALK),
            selectedVideoTxChannelIds = prefs.getStringSet("selected_video_tx_channels", emptySet())?.toSet()
                ?: emptySet(),
            latch = prefs.getBoolean("latch", false), keepAwake = prefs.getBoolean("keep_awake", false),
            offlineBeepEnabled = prefs.getBoolean("offline_beep", true),
            channelVolumes = volumes(prefs.getString("channel_volumes", null)),
            userVolumes = volumes(prefs.getString("user_volumes", null)), routeId = prefs.getString("route", null),
            routeKey = prefs.getString("route_key", null), routeLabel = prefs.getString("route_label", null),
            routeType = prefs.getInt("route_type", -1).takeIf { it >= 0 },
            audioInputSource = audioSource, audio = audio, audioProcessingManual = if (hasProcessingManualMarker) prefs.getBoolean("audio_processing_manual", false) else inferredProcessingManual, audioRouteManual = prefs.getBoolean("audio_route_manual", false),
            endpointPreference = endpointPreference
        )
    }

    /**
     * Writes only the presets JSON. The cache metadata saved by savePttxCache is left as it is.
     */
    fun savePttxPresets(presets: List<PttxPreset>) {
        prefs.edit { putString("pttx_presets", pttxPresetsToJson(presets)) }
    }

    /**
     * Unlike loadPttxCache, this goes through pttxPresetsFromJson, which returns a list rather
     * than a nullable value.
     */
    fun loadPttxPresets(): List<PttxPreset> {
        return pttxPresetsFromJson(prefs.getString("pttx_presets", null))
    }

    fun loadPttxCache(): StoredPttxCache? {
        // Null when pttxPresetsFromJsonOrNull gives null. A blank user id and a revision of 0 or
        // less are read back as null.
        val presets = pttxPresetsFromJsonOrNull(prefs.getString("pttx_presets", null)) ?: return null
        return StoredPttxCache(
            presets,
            prefs.getString("pttx_cache_user_id", null)?.takeIf { it.isNotBlank() },
            prefs.getLong("pttx_server_revision", -1L).takeIf { it > 0L },
            prefs.getBoolean("pttx_sync_pending", false)
        )
    }

    /**
     * A null or blank user id and a null or non-positive revision remove their keys, which matches
     * how loadPttxCache reads them back as null.
     */
    fun savePttxCache(
        presets: List<PttxPreset>,
        userId: String?,
        serverRevision: Long?,
        syncPending: Boolean
    ) {
        prefs.edit {
            putString("pttx_presets", pttxPresetsToJson(presets))
            if (userId.isNullOrBlank()) remove("pttx_cache_user_id") else putString("pttx_cache_user_id", userId)
            if (serverRevision == null || serverRevision <= 0L) remove("pttx_server_revision") else putLong("pttx_server_revision", serverRevision)
            putBoolean("pttx_sync_pending", syncPending)
        }
    }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    fun loadVolumeResetAppliedAt(): Long =
        prefs.getLong("volume_reset_applied_at", 0L)

    fun saveVolumeResetAppliedAt(value: Long) {
        prefs.edit { putLong("volume_reset_applied_at", value) }
    }

    /**
     * loadRememberedSessionRaw and loadSecondaryServer replace LEGACY_NATIVE_PORT with
     * CURRENT_NATIVE_PORT through migrateLegacyPort.
     */
    private companion object {
        const val LEGACY_NATIVE_PORT = 3027
        const val CURRENT_NATIVE_PORT = 3026
    }
}
