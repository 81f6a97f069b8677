/*
 * Wraps the server's JSON HTTP API for login, session lookup, access-link exchange, PTTX preset
 * saving, presence, buzzer, forced PTT, content reports, discovery and the login-user list. Each
 * suspend method switches to Dispatchers.IO and gets an endpoint from EdgeIdentityResolver. Login,
 * access-link, discovery and login-user calls use resolve with the HTTP client, while the
 * token-bearing calls read cached(server). Each request is built against that endpoint's baseUrl
 * and sent through ServerConnectionClient.forServer. Bodies go through toJsonOrThrow before the
 * status is checked, and most failed statuses become AuthHttpException carrying the server's error
 * text or a localized fallback.
 */
package pl.meldador.intercom.network

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import pl.meldador.intercom.R
import pl.meldador.intercom.core.LoginLog
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.ChannelPermission
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.FederationState
import pl.meldador.intercom.model.LoginUserOption
import pl.meldador.intercom.model.PresenceUser
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.model.managedUserConfigFromJson
import pl.meldador.intercom.model.pttxPresetsFromJsonOrNull
import pl.meldador.intercom.model.pttxPresetsToJson

/**
 * The default client gives up after 8 seconds on connect or read. Calls never use it directly;
 * each one goes through ServerConnectionClient.forServer(client, config), so an injected client
 * only supplies the base settings.
 */
class AuthRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Posts the credentials as JSON and returns the issued token. The username comes from the
     * server's user object and falls back to the typed one when that object or its username key is
     * absent.
     */
    suspend fun login(server: ServerConfig, username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.resolve(client, server)
        LoginLog.stage("ENDPOINT_SELECTED", config.diagnosticTarget)
        LoginLog.stage("HTTP_LOGIN", "${config.baseUrl}/api/login (${config.diagnosticTarget})")
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)

        val request = Request.Builder()
            .url("${config.baseUrl}/api/login")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // Only transport failures are logged here; server rejections are logged as stages below.
        val response = try {
            ServerConnectionClient.forServer(client, config).newCall(request).execute()
        } catch (error: Throwable) {
            // The exception is rethrown unchanged after logging, so callers still see the original
            // transport failure.
            LoginLog.error("HTTP_LOGIN", error)
            throw error
        }
        response.use {
            // The body is parsed before the status is checked. An error status with an empty or
            // non-JSON body therefore surfaces as an IOException from toJsonOrThrow, not as an
            // AuthHttpException.
            val json = response.body?.string().orEmpty().toJsonOrThrow("HTTP_LOGIN")
            if (!response.isSuccessful) {
                // serverCode is kept only when non-blank, so an empty "code" field reaches callers
                // as null.
                val serverError = json.optString("error", UiText.get(R.string.err_login_failed_generic))
                LoginLog.stage("HTTP_LOGIN_REJECTED", "status=${response.code} serverError=$serverError")
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = serverError,
                    serverCode = json.optString("code").takeIf { it.isNotBlank() }
                )
            }
            LoginLog.stage("HTTP_LOGIN_OK", "status=${response.code}")
            // getString throws if a successful response lacks "token", so a success without a
            // token still fails the login.
            val token = json.getString("token")
            val user = json.optJSONObject("user")
            val resolvedUsername = user?.optString("username", username) ?: username
            LoginResult(token = token, username = resolvedUsername)
        }
    }

    /**
     * Reads the session profile with the bearer token. It fails with JSONException if the response
     * has no "user" object, even on success.
     */
    suspend fun me(server: ServerConfig, token: String): MeResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        LoginLog.stage("HTTP_ME", "${config.baseUrl}/api/me (${config.diagnosticTarget})")
        val request = Request.Builder()
            .url("${config.baseUrl}/api/me")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        val response = try {
            ServerConnectionClient.forServer(client, config).newCall(request).execute()
        } catch (error: Throwable) {
            LoginLog.error("HTTP_ME", error)
            throw error
        }
        response.use {
            val json = response.body?.string().orEmpty().toJsonOrThrow("HTTP_ME")
            if (!response.isSuccessful) {
                val serverError = json.optString("error", UiText.get(R.string.err_session_invalid))
                LoginLog.stage("HTTP_ME_REJECTED", "status=${response.code} serverError=$serverError")
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = serverError,
                    serverCode = json.optString("code").takeIf { it.isNotBlank() }
                )
            }
            LoginLog.stage("HTTP_ME_OK", "status=${response.code}")
            val user = json.getJSONObject("user")
            val permissionsJson = json.optJSONObject("permissions") ?: JSONObject()
            val permissions = mutableMapOf<String, ChannelPermission>()
            // Each permissions key is a channel id mapped to flags. For example {"1":{"T":true}}
            // gives channel "1" talk=true and listen, videoTx and videoRx all false. A non-object
            // value yields all four false.
            val channelKeys = permissionsJson.keys()
            while (channelKeys.hasNext()) {
                val channel = channelKeys.next()
                val permission = permissionsJson.optJSONObject(channel) ?: JSONObject()
                permissions[channel] = ChannelPermission(
                    talk = permission.optBoolean("T"),
                    listen = permission.optBoolean("L"),
                    videoTx = permission.optBoolean("videoTx"),
                    videoRx = permission.optBoolean("videoRx")
                )
            }
            // A missing "channels" array leaves the list empty, and the default channel list is
            // then substituted when the result is built.
            val channelsJson = json.optJSONArray("channels")
            val channels = mutableListOf<String>()
            if (channelsJson != null) {
                for (index in 0 until channelsJson.length()) {
                    channels.add(channelsJson.getString(index))
                }
            }
            val connection = json.optJSONObject("connection")
            // Only an https cloud endpoint with a host is accepted; the port falls back to 443.
            val cloudServer = connection?.optJSONObject("cloud")?.optString("endpoint")
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    runCatching {
                        // A URI that fails to parse, uses a scheme other than https or lacks a
                        // host makes runCatching yield null. An https URI without an explicit port
                        // reports port -1, so 443 is used.
                        val uri = URI(raw)
                        val host = uri.host
                        require(uri.scheme.equals("https", ignoreCase = true) && !host.isNullOrBlank())
                        ServerConfig(
                            uri.host,
                            if (uri.port in 1..65535) uri.port else 443,
                            EndpointKind.AJA_CLOUD
                        )
                    }.getOrNull()
                }
            // valueOf throws on a missing (empty) or unknown name, and that case falls back to
            // INACTIVE.
            val federationState = runCatching {
                FederationState.valueOf(connection?.optString("federationState").orEmpty())
            }.getOrDefault(FederationState.INACTIVE)
            // Unlike federationState, an unrecognized endpoint kind becomes null rather than a
            // default.
            val endpointKind = runCatching {
                EndpointKind.valueOf(connection?.optString("endpointKind").orEmpty())
            }.getOrNull()
            val serverId = connection?.optJSONObject("endpoints")?.optString("serverId")?.takeIf { it.isNotBlank() }
            // Arguments are positional. userId falls back to the "id" key, and a blank role
            // becomes "user". canUseCamera defaults to true but canSendPtxt to false. An empty
            // channel list becomes "1" through "6". The presets are parsed only when the array
            // exists, and pttxRevision is kept only when positive, so a missing value (-1) or 0
            // gives null.
            MeResult(
                user.optString("username"),
                user.optString("userId", user.optString("id")),
                user.optString("role", "user").ifBlank { "user" },
                user.optBoolean("canSendPtxt", false),
                user.optBoolean("canUseCamera", true),
                permissions,
                channels.ifEmpty { listOf("1", "2", "3", "4", "5", "6") },
                json.optJSONArray("pttxPresets")?.toString()?.let(::pttxPresetsFromJsonOrNull),
                json.optLong("pttxRevision", -1).takeIf { it > 0 },
                managedUserConfigFromJson(json.optJSONObject("userConfig")),
                cloudServer,
                federationState,
                endpointKind,
                serverId,
                RemoteAccessPolicy.parse(connection)
            )
        }
    }

    /**
     * Trades an access-link secret for a session. Cache-Control: no-store is sent with the request
     * so intermediaries are told not to keep the exchange.
     */
    suspend fun exchangeAccessLink(server: ServerConfig, secret: String): AccessLinkResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.resolve(client, server)
        LoginLog.stage("HTTP_ACCESS_LINK", "${config.baseUrl}/api/access-links/exchange (${config.diagnosticTarget})")
        val request = Request.Builder()
            .url("${config.baseUrl}/api/access-links/exchange")
            .header("Cache-Control", "no-store")
            .post(JSONObject().put("secret", secret).toString().toRequestBody(JSON))
            .build()
        val response = try {
            ServerConnectionClient.forServer(client, config).newCall(request).execute()
        } catch (error: Throwable) {
            LoginLog.error("HTTP_ACCESS_LINK", error)
            throw error
        }
        response.use {
            val json = response.body?.string().orEmpty().toJsonOrThrow("HTTP_ACCESS_LINK")
            if (!response.isSuccessful) {
                // Only the status and server code are logged on rejection, not the error text.
                val code = json.optString("code").takeIf { it.isNotBlank() }
                LoginLog.stage("HTTP_ACCESS_LINK_REJECTED", "status=${response.code} code=$code")
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_access_link_invalid)),
                    serverCode = code
                )
            }
            val connection = json.optJSONObject("connection")
            // The LAN endpoint prefers "lanBase" and falls back to "primaryBase". A blank or
            // absent value counts as missing.
            val endpoint = connection?.optString("lanBase")?.takeIf { it.isNotBlank() }
                ?: connection?.optString("primaryBase")?.takeIf { it.isNotBlank() }
            // The nested "remoteAccess" object is used when RemoteAccessPolicy.parse accepts it.
            // Otherwise an Advert is built from the flat "cloudBase" and "secondaryBase" fields,
            // with null for the first argument.
            val remoteAccess = RemoteAccessPolicy.parse(connection?.optJSONObject("remoteAccess"))
                ?: RemoteAccessPolicy.Advert(
                    null,
                    connection?.optString("cloudBase")?.takeIf { it.isNotBlank() },
                    connection?.optString("secondaryBase")?.takeIf { it.isNotBlank() }
                )
            // The token is required (getString throws without it). The username becomes an empty
            // string when no user object is present.
            AccessLinkResult(
                token = json.getString("token"),
                username = json.optJSONObject("user")?.optString("username").orEmpty(),
                lanServer = RemoteAccessPolicy.endpoint(endpoint, EndpointKind.LOCAL_EDGE),
                serverId = connection?.optString("serverId")?.takeIf { it.isNotBlank() },
                remoteAccess = remoteAccess
            )
        }
    }

    /**
     * Writes the preset list with the caller's baseRevision. It returns the presets and revision
     * the server sends back rather than the ones submitted. There is no LoginLog or catch here, so
     * transport errors propagate unlogged.
     */
    suspend fun savePttxPresets(
        server: ServerConfig,
        token: String,
        presets: List<PttxPreset>,
        baseRevision: Long?
    ): PttxConfigResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val payload = JSONObject()
            .put("presets", JSONArray(pttxPresetsToJson(presets)))
            .put("baseRevision", baseRevision ?: JSONObject.NULL)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/me/pttx")
            .header("Authorization", "Bearer $token")
            .put(payload.toString().toRequestBody(JSON))
            .build()
        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow("HTTP_PTTX_CONFIG")
            val presetsResult = json.optJSONArray("presets")?.toString()?.let(::pttxPresetsFromJsonOrNull)
            val revision = json.optLong("revision", -1)
            // A 409 that still carries parsable presets and a positive revision is returned as a
            // conflict result instead of thrown. A 2xx lacking either value throws like any other
            // failure.
            return@use when {
                response.code == 409 && presetsResult != null && revision > 0 ->
                    PttxConfigResult(presetsResult, revision, conflict = true)
                response.isSuccessful && presetsResult != null && revision > 0 ->
                    PttxConfigResult(presetsResult, revision)
                else -> throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_ptxt_save))
                )
            }
        }
    }

    /**
     * Lists online users. A missing "online" array gives an empty list, and entries that are not
     * objects or have a blank userId are skipped.
     */
    suspend fun intercomOnlineUsers(server: ServerConfig, token: String): List<PresenceUser> = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/intercom/online-users")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_online_list))
                )
            }
            val arr = json.optJSONArray("online") ?: return@use emptyList()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optString("userId")
                    if (id.isBlank()) continue
                    add(
                        PresenceUser(
                            userId = id,
                            username = item.optString("username"),
                            pttActive = item.optBoolean("pttActive", false)
                        )
                    )
                }
            }
        }
    }

    /**
     * Posts the buzzer request to the admin endpoint. Only "delivered" is read from the reply, and
     * it is false when absent.
     */
    suspend fun sendBuzzer(server: ServerConfig, token: String, targetUserId: String, level: String, id: String): BuzzerSendResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val payload = JSONObject()
            .put("targetUserId", targetUserId)
            .put("level", level)
            .put("id", id)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/admin/buzzer")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(JSON))
            .build()
        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_buzz_send))
                )
            }
            BuzzerSendResult(delivered = json.optBoolean("delivered", false))
        }
    }

    /**
     * Returns Unit. A 2xx reply must still have a JSON body, because the body is parsed before the
     * status is checked.
     */
    suspend fun forcePttOff(server: ServerConfig, token: String, userId: String, channelId: String?) = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val payload = JSONObject().put("userId", userId)
        // channelId is sent only when given, so a null omits the key rather than sending a JSON
        // null.
        if (channelId != null) payload.put("channelId", channelId)

        val request = Request.Builder()
            .url("${config.baseUrl}/api/ptt/force-off")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_ptt_press))
                )
            }
        }
    }

    /**
     * The result fields use different defaults. "accepted" is true when absent, while delivered,
     * offline, acked and noTalkSelected are false and status is an empty string.
     */
    suspend fun forcePttOn(server: ServerConfig, token: String, userId: String): ForcePttOnResult = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val payload = JSONObject().put("userId", userId)

        val request = Request.Builder()
            .url("${config.baseUrl}/api/ptt/force-on")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_latch_enable))
                )
            }
            ForcePttOnResult(
                accepted = json.optBoolean("accepted", true),
                status = json.optString("status"),
                delivered = json.optBoolean("delivered", false),
                offline = json.optBoolean("offline", false),
                acked = json.optBoolean("acked", false),
                noTalkSelected = json.optBoolean("noTalkSelected", false)
            )
        }
    }

    /**
     * The response body is never read here. Any non-success status becomes a plain IOException
     * naming the code, not an AuthHttpException.
     */
    suspend fun reportContent(server: ServerConfig, token: String, target: String, reason: String) = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.cached(server)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/me/content-reports")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("target", target).put("reason", reason).toString().toRequestBody(JSON))
            .build()
        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("REPORT_UNAVAILABLE ${response.code}")
        }
    }

    /**
     * Fetches server identity without a token, using the resolved endpoint.
     */
    suspend fun discoveryInfo(server: ServerConfig): DiscoveryInfo = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.resolve(client, server)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/discovery-info")
            .get()
            .build()
        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                throw AuthHttpException(
                    statusCode = response.code,
                    serverError = json.optString("error", UiText.get(R.string.err_discovery_info))
                )
            }
            val endpoint = json.optJSONObject("publicEndpoint")
            DiscoveryInfo(
                product = json.optString("product"),
                serverId = json.optString("serverId"),
                displayName = json.optString("displayName"),
                discoveryVersion = json.optString("discoveryVersion"),
                serverVersion = json.optString("serverVersion"),
                publicHost = endpoint?.optString("host")?.takeIf { it.isNotBlank() },
                publicPort = endpoint?.optInt("port")?.takeIf { it in 1..65535 }
            )
        }
    }

    /**
     * Lists users offered on the login screen. A failed status, a false or missing "enabled" flag,
     * or a missing array all give an empty list instead of an exception. A non-JSON body still
     * throws, because parsing happens first.
     */
    suspend fun loginUsers(server: ServerConfig): List<LoginUserOption> = withContext(Dispatchers.IO) {
        val config = EdgeIdentityResolver.resolve(client, server)
        val request = Request.Builder()
            .url("${config.baseUrl}/api/login-users")
            .get()
            .build()

        ServerConnectionClient.forServer(client, config).newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().toJsonOrThrow()
            if (!response.isSuccessful) {
                return@use emptyList()
            }
            if (!json.optBoolean("enabled", false)) {
                return@use emptyList()
            }
            val arr = json.optJSONArray("users") ?: return@use emptyList()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    val username = item.optString("username")
                    // Entries need both an id and a username; either one blank skips the entry.
                    if (id.isBlank() || username.isBlank()) continue
                    add(LoginUserOption(id, username))
                }
            }
        }
    }

    /**
     * Logs the stage with "_JSON_PARSE" appended (HTTP_JSON_PARSE by default) and only the body
     * length, never its content. It rethrows as an IOException with a localized message and the
     * parse error as cause.
     */
    private fun String.toJsonOrThrow(stage: String = "HTTP"): JSONObject {
        return try {
            JSONObject(this)
        } catch (e: Exception) {
            LoginLog.error("${stage}_JSON_PARSE", e, "body length=$length")
            throw IOException(UiText.get(R.string.err_server_bad_response), e)
        }
    }

    companion object {
        /**
         * The same UTF-8 JSON media type is used for every request body in this class.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
