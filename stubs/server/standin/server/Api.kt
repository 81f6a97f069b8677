// Stand-in for the intercom server (the real one can't be had here): HTTP API, directory and WebSocket upgrade.
package standin.server

import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** One listener's routes; [kind] is the endpoint kind it reports (LOCAL_EDGE or AJA_CLOUD). */
internal class Api(private val server: IntercomStandIn, private val kind: String) : Dispatcher() {
    private class Failure(val status: Int, val text: String, val code: String) : Exception(text)

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (failure: Failure) {
        error(failure.status, failure.text, failure.code)
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw Failure(400, "Bad request", "BAD_REQUEST")
        val path = url.encodedPath
        val method = request.method
        if (path.startsWith("/v1/orgs/") && method == "GET") {
            return organisation(URLDecoder.decode(path.removePrefix("/v1/orgs/"), "UTF-8"))
        }
        return when ("$method $path") {
            "GET /ws" -> signaling(url.queryParameter("token"))
            "POST /api/login" -> login(body(request))
            "GET /api/me" -> ok(me(user(request)))
            "POST /api/access-links/exchange" -> exchange(body(request))
            "PUT /api/me/pttx" -> savePttx(user(request), body(request))
            "GET /api/intercom/online-users" -> admin(request).let { onlineUsers() }
            "POST /api/admin/buzzer" -> admin(request).let { buzzer(it, body(request)) }
            "POST /api/ptt/force-on" -> admin(request).let { forcePtt(body(request), on = true) }
            "POST /api/ptt/force-off" -> admin(request).let { forcePtt(body(request), on = false) }
            "POST /api/me/content-reports" -> report(user(request), body(request))
            "GET /api/discovery-info" -> ok(discoveryInfo())
            "GET /api/login-users" -> ok(loginUsers())
            else -> throw Failure(404, "Not found", "NOT_FOUND")
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Failure(400, "User name and password are required", "BAD_REQUEST")
        // Unknown user and wrong password get the same answer.
        val token = server.login(username, password)
            ?: throw Failure(401, "Invalid user name or password", "INVALID_CREDENTIALS")
        return ok(JSONObject().put("token", token).put("user", userJson(server.account(username)!!)))
    }

    private fun me(account: Account): JSONObject {
        val channels = server.options.channels.keys
        val permissions = JSONObject()
        channels.forEach { id ->
            permissions.put(
                id,
                JSONObject()
                    .put("T", id in account.talk)
                    .put("L", id in account.listen)
                    .put("videoTx", id in account.videoTx)
                    .put("videoRx", id in account.videoRx),
            )
        }
        val pttx = server.pttxOf(account)
        return JSONObject()
            .put("user", userJson(account))
            .put("permissions", permissions)
            .put("channels", JSONArray(channels.toList()))
            // Nothing else is managed centrally: selections and audio stay with the user.
            .put(
                "userConfig",
                JSONObject().put("revision", 1).put(
                    "routing",
                    JSONObject()
                        .put("talk", JSONObject().put("locked", false))
                        .put("listen", JSONObject().put("locked", false)),
                ).put("controls", JSONObject().put("volumes", JSONObject().put("locked", account.volumesLocked))),
            )
            .put("connection", server.connection(kind))
            .apply { if (pttx.revision > 0) put("pttxPresets", pttx.presets).put("pttxRevision", pttx.revision) }
    }

    private fun userJson(account: Account): JSONObject = JSONObject()
        .put("username", account.username)
        .put("userId", account.id)
        .put("role", account.role)
        // Derived from the account's rights: PTTX with any talk channel, camera with any video TX.
        .put("canSendPtxt", account.talk.isNotEmpty())
        .put("canUseCamera", account.videoTx.isNotEmpty())

    private fun exchange(body: JSONObject): MockResponse {
        val account = server.exchangeAccessLink(body.optString("secret"))
            ?: throw Failure(401, "Access link is invalid or already used", "ACCESS_LINK_INVALID")
        val connection = JSONObject()
            .put("lanBase", server.lanBase)
            .put("serverId", server.edgeId)
            .put("remoteAccess", server.connection(kind))
        return ok(
            JSONObject()
                .put("token", server.issueToken(account))
                .put("user", userJson(account))
                .put("connection", connection),
        )
    }

    private fun savePttx(account: Account, body: JSONObject): MockResponse {
        val presets = body.optJSONArray("presets")
        if (presets == null || (0 until presets.length()).any { presets.optJSONObject(it) == null }) {
            throw Failure(400, "presets must be a list of objects", "BAD_REQUEST")
        }
        val base = if (body.isNull("baseRevision")) null else body.optLong("baseRevision", -1)
        val (saved, current) = server.savePttx(account, presets, base)
        val json = JSONObject().put("presets", current.presets).put("revision", current.revision)
        if (!saved) json.put("error", "Presets were changed elsewhere").put("code", "PTTX_REVISION_CONFLICT")
        return json(if (saved) 200 else 409, json)
    }

    private fun onlineUsers(): MockResponse {
        val online = JSONArray()
        server.clients.values.map { it.account }.distinct().forEach {
            online.put(JSONObject().put("userId", it.id).put("username", it.username).put("pttActive", it.id in server.forcedPtt || server.isTalking(it.id)))
        }
        return ok(JSONObject().put("online", online))
    }

    private fun buzzer(sender: Account, body: JSONObject): MockResponse {
        val target = target(body.optString("targetUserId"))
        if (body.optString("level") !in setOf("buzz", "emergency")) throw Failure(400, "level must be buzz or emergency", "BAD_REQUEST")
        val delivered = relay(
            target,
            JSONObject().put("type", "BUZZER").put("id", body.optString("id")).put("level", body.optString("level")).put("from", sender.username),
        )
        return ok(JSONObject().put("id", body.optString("id")).put("delivered", delivered))
    }

    /** Sends [message] to each of [target]'s WebSocket sessions; false when it has none. */
    private fun relay(target: Account, message: JSONObject): Boolean =
        server.clients.values.filter { it.account.id == target.id }.onEach { it.send(message) }.isNotEmpty()

    private fun forcePtt(body: JSONObject, on: Boolean): MockResponse {
        val target = target(body.optString("userId"))
        relay(target, JSONObject().put("type", "FORCE_PTT").put("on", on))
        if (!on) {
            server.forcedPtt.remove(target.id)
            return ok(JSONObject().put("ok", true))
        }
        server.forcedPtt.add(target.id)
        val online = server.isOnline(target.id)
        return ok(
            JSONObject()
                .put("accepted", true)
                .put("status", if (online) "delivered" else "offline")
                .put("delivered", online)
                .put("offline", !online),
        )
    }

    private fun report(account: Account, body: JSONObject): MockResponse {
        val target = body.optString("target").trim()
        val reason = body.optString("reason").trim()
        if (target.isEmpty() || reason.isEmpty()) throw Failure(400, "target and reason are required", "BAD_REQUEST")
        server.reports.add(Triple(account.id, target, reason))
        return json(201, JSONObject().put("ok", true))
    }

    private fun discoveryInfo(): JSONObject = JSONObject()
        .put("product", "AJA_INTERCOM")
        .put("serverId", server.edgeId)
        .put("displayName", server.options.displayName)
        .put("discoveryVersion", "1")
        .put("serverVersion", "stand-in")

    private fun loginUsers(): JSONObject {
        val users = JSONArray()
        if (server.options.loginUsersListed) {
            server.options.accounts.forEach { users.put(JSONObject().put("id", it.id).put("username", it.username)) }
        }
        return JSONObject().put("enabled", server.options.loginUsersListed).put("users", users)
    }

    private fun organisation(code: String): MockResponse {
        val known = server.options.orgCode ?: throw Failure(404, "Unknown organisation", "ORG_NOT_FOUND")
        if (!code.equals(known, ignoreCase = true)) throw Failure(404, "Unknown organisation", "ORG_NOT_FOUND")
        val products = JSONObject()
        server.cloudUrl?.let { products.put("AJA_INTERCOM", JSONObject().put("url", it)) }
        return ok(
            JSONObject()
                .put("code", known)
                .put("displayName", server.options.orgName ?: known)
                .put("products", products),
        )
    }

    private fun signaling(token: String?): MockResponse {
        val account = server.accountForToken(token) ?: throw Failure(401, "Invalid token", "TOKEN_INVALID")
        return MockResponse().withWebSocketUpgrade(SignalingSession(server, account))
    }

    private fun user(request: RecordedRequest): Account {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        return server.accountForToken(token) ?: throw Failure(401, "Session invalid", "TOKEN_INVALID")
    }

    private fun admin(request: RecordedRequest): Account =
        user(request).takeIf { it.isAdmin } ?: throw Failure(403, "Administrators only", "FORBIDDEN")

    private fun target(userId: String): Account =
        server.options.accounts.firstOrNull { it.id == userId } ?: throw Failure(404, "Unknown user", "USER_NOT_FOUND")

    private fun body(request: RecordedRequest): JSONObject =
        runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { throw Failure(400, "Body must be a JSON object", "BAD_REQUEST") }

    private fun ok(json: JSONObject) = json(200, json)

    private fun error(status: Int, text: String, code: String) = json(status, JSONObject().put("error", text).put("code", code))

    private fun json(status: Int, json: JSONObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("Cache-Control", "no-store")
        .setBody(json.toString())
}
