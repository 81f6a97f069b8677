/*
 * Maintains one signaling WebSocket to a server, treating it as usable only once the server sends
 * a CHANNEL_NAMES_UPDATE message, and pairs replies with outgoing requests by a generated
 * requestId. connect replaces any earlier socket, and each socket callback ignores events from a
 * socket that is no longer the current one. After authentication a coroutine heartbeat sends PING
 * messages and cancels the socket when PONG replies stop arriving. Closing, failure and remote
 * close all stop the timers and fail every waiting request. listener.onClosed is skipped for
 * closes started through close, unless close is asked to notify.
 */
package pl.meldador.intercom.network

import android.os.SystemClock
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import pl.meldador.intercom.R
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.LoginLog
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.ServerConfig

/** Single signaling WebSocket plus correlated control requests. */
open class SignalingClient(
    private val scope: CoroutineScope,
    private val listener: Listener,
) {
    /**
     * onOpen fires after authentication, not at the HTTP upgrade. onPing carries the round trip in
     * milliseconds, measured from the t value the server echoes in PONG.
     */
    interface Listener {
        fun onOpen()
        fun onMessage(message: JSONObject)
        fun onClosed(reason: String)
        fun onError(error: Throwable)
        fun onPing(rttMs: Long)
    }

    /**
     * A zero read timeout disables it, because the socket may sit idle between messages. OkHttp's
     * own ping frames every 20 s run alongside the app-level PING/PONG heartbeat.
     */
    private val baseHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // infinite read timeout
        .pingInterval(20L, TimeUnit.SECONDS)
        .build()

    /**
     * Current socket. Callbacks compare their socket against it so that events from a replaced
     * socket are dropped.
     */
    @Volatile
    private var socket: WebSocket? = null
    
    /**
     * True only after CHANNEL_NAMES_UPDATE. isOpen reports this flag, not the transport state.
     */
    @Volatile
    private var opened = false

    /**
     * Set by close so that closes started by the app do not reach listener.onClosed. connect
     * resets it after its own internal close.
     */
    @Volatile
    private var manualClose = false

    /**
     * Maps requestId to the caller waiting on it. onMessage completes entries and failPending
     * fails them all at once.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val sequence = AtomicLong()
    private var heartbeat: Job? = null
    private var authenticationTimeout: Job? = null

    /**
     * elapsedRealtime of the last PONG or of authentication. The heartbeat measures silence from
     * this value.
     */
    @Volatile
    private var lastPongAt = 0L

    /**
     * Establishes the WebSocket connection, replacing any previous one.
     */
    fun connect(target: ServerConfig, token: String) {
        val activeServer = EdgeIdentityResolver.cached(target)
        // The old socket is torn down first, so its pending requests fail and its timers stop.
        // close sets manualClose, which the next line clears so that closes of the new socket
        // reach the listener.
        close(reason = "replace")
        manualClose = false
        // The token is URL-encoded so characters such as & or + cannot break the query string.
        val encodedToken = URLEncoder.encode(token, Charsets.UTF_8.name())
        val url = activeServer.webSocketUrl + "?token=" + encodedToken
        val request = Request.Builder().url(url).build()
        
        val httpClient = ServerConnectionClient.forServer(baseHttpClient, activeServer)
        AjaLog.d("CONNECT", activeServer.diagnosticTarget)
        LoginLog.stage(
            "WS_CONNECT",
            "${activeServer.webSocketUrl} (${activeServer.diagnosticTarget}; token nie logowany)",
        )
        
        socket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (webSocket != socket) return
                    LoginLog.stage(
                        "WS_UPGRADE_OK",
                        "status=${response.code} — czekam na uwierzytelnienie WS (CHANNEL_NAMES_UPDATE)",
                    )
                    // A successful upgrade is not authentication. The server gets 10 s to send
                    // CHANNEL_NAMES_UPDATE; otherwise this socket is cancelled.
                    authenticationTimeout?.cancel()
                    authenticationTimeout = scope.launch {
                        delay(10_000L)
                        if (webSocket == socket && !opened) {
                            AjaLog.w("DISCONNECT", "signaling authentication timeout")
                            LoginLog.stage(
                                "WS_AUTH_TIMEOUT",
                                "brak CHANNEL_NAMES_UPDATE w 10s — serwer nie potwierdził tokenu",
                            )
                            webSocket.cancel()
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (webSocket != socket) return
                    // Text frames that are not valid JSON are silently dropped.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                    // lastPongAt is reset here because the heartbeat's first check compares
                    // against it. With the initial 0, the age would exceed 13 000 ms at once and
                    // the socket would be cancelled.
                    if (!opened && message.optString("type") == "CHANNEL_NAMES_UPDATE") {
                        opened = true
                        authenticationTimeout?.cancel()
                        authenticationTimeout = null
                        lastPongAt = SystemClock.elapsedRealtime()
                        startHeartbeat()
                        AjaLog.event("SIGNAL", "AUTHENTICATED")
                        LoginLog.stage(
                            "WS_AUTH_OK",
                            "serwer potwierdził token — sygnalizacja gotowa",
                        )
                        listener.onOpen()
                    }
                    // A FORCE_LOGOUT before authentication is only logged here. It still reaches
                    // listener.onMessage below.
                    if (!opened && message.optString("type") == "FORCE_LOGOUT") {
                        LoginLog.stage(
                            "WS_AUTH_REJECTED",
                            "serwer odrzucił token: ${message.optString("reason")}",
                        )
                    }

                    // PONG is consumed here and never forwarded. Example: t=1000 and now=1150
                    // gives onPing(150). A negative gap is clamped to 0, and a missing or zero t
                    // updates lastPongAt without calling onPing.
                    if (message.optString("type") == "PONG") {
                        val sentAt = message.optLong("t", 0L)
                        val now = SystemClock.elapsedRealtime()
                        lastPongAt = now
                        if (sentAt > 0L) listener.onPing((now - sentAt).coerceAtLeast(0L))
                        return
                    }
                    
                    // Match request IDs with suspended callers
                    message.optString("requestId")
                        .takeIf { it.isNotBlank() }
                        ?.let { pending.remove(it)?.complete(message) }
                    
                    // Every other message is forwarded, including the authenticating
                    // CHANNEL_NAMES_UPDATE and replies already handed to a waiting request.
                    listener.onMessage(message)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the peer's close frame so the closing handshake completes and
                    // onClosed follows. A frame without a status (1005, which may not be sent) is
                    // answered with a normal close.
                    webSocket.close(if (code == 1005) 1000 else code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (webSocket != socket) return
                    LoginLog.stage(
                        "WS_CLOSED",
                        "code=$code reason=$reason wasAuthenticated=$opened",
                    )
                    handleClosed("$code $reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket != socket) return
                    AjaLog.w("ERROR", "signaling failure", t)
                    LoginLog.error(
                        "WS_CONNECT",
                        t,
                        "httpStatus=${response?.code ?: "brak odpowiedzi HTTP"}",
                    )
                    // Mirrors handleClosed but also reports onError. onError fires for every
                    // failure of the current socket; onClosed follows only when the close was not
                    // manual.
                    opened = false
                    heartbeat?.cancel()
                    authenticationTimeout?.cancel()
                    authenticationTimeout = null
                    failPending(t)
                    listener.onError(t)
                    if (!manualClose) listener.onClosed(t.message ?: "WebSocket failure")
                }
            },
        )
    }

    /** @return true if the WebSocket was successfully authenticated via CHANNEL_NAMES_UPDATE. */
    fun isOpen(): Boolean = opened

    /** Dispatches a lightweight message without awaiting a server response. */
    fun send(type: String, fields: JSONObject = JSONObject()): Boolean {
        // Adds type to the caller's own fields object. Returns false when there is no socket or
        // OkHttp refuses the frame, for example while closing.
        fields.put("type", type)
        return socket?.send(fields.toString()) == true
    }

    /** Awaits a correlated server response or throws if rejected or timed out. */
    suspend fun request(
        type: String,
        fields: JSONObject = JSONObject(),
        timeoutMs: Long = 8_000,
    ): JSONObject {
        // Base-36 wall-clock time plus a per-client counter keeps ids distinct even within one
        // millisecond, e.g. android-xyz-1 and android-xyz-2.
        val requestId = "android-${System.currentTimeMillis().toString(36)}-${sequence.incrementAndGet()}"
        fields.put("type", type).put("requestId", requestId)
        
        val deferred = CompletableDeferred<JSONObject>()
        // The request is registered before sending, so a very fast reply still finds its entry.
        pending[requestId] = deferred
        
        val sent = socket?.send(fields.toString()) == true
        if (!sent) {
            pending.remove(requestId)
            throw IOException(UiText.get(R.string.err_ws_not_connected))
        }
        
        return try {
            // withTimeout throws after timeoutMs. If the socket closes or fails first, failPending
            // makes await throw that IOException instead.
            val response = withTimeout(timeoutMs) { deferred.await() }
            // A reply of type ERROR becomes a SignalingException. Missing code or message fall
            // back to "ERROR" and a localized text.
            if (response.optString("type") == "ERROR") {
                throw SignalingException(
                    response.optString("code", "ERROR"),
                    response.optString("message", UiText.get(R.string.conn_signaling_error)),
                )
            }
            response
        } finally {
            // Removing the entry in finally covers success, timeout and cancellation alike, so no
            // stale entries remain.
            pending.remove(requestId)
        }
    }

    /** Helper synchronous proxy executing [request] blockingly. */
    open fun requestBlocking(
        type: String,
        fields: JSONObject = JSONObject(),
        timeoutMs: Long = 8_000,
    ): JSONObject = runBlocking { request(type, fields, timeoutMs) }

    /** Closes the socket, stops timers and fails all [pending] requests. */
    fun close(reason: String = "manual", notify: Boolean = false) {
        // Flags and timers are reset and waiting callers failed before the socket is released.
        manualClose = true
        opened = false
        heartbeat?.cancel()
        heartbeat = null
        authenticationTimeout?.cancel()
        authenticationTimeout = null
        failPending(IOException("Signaling closed: $reason"))
        
        val active = socket
        // socket is cleared before closing, so any later callback from the old socket fails the
        // identity check and is ignored.
        socket = null
        if (active != null) {
            // Send normal websocket teardown request and forcefully cut TCP channel
            runCatching { active.close(1000, reason) }
            runCatching { active.cancel() }
        }
        // This is the only path on which a manual close reaches listener.onClosed.
        if (notify) listener.onClosed(reason)
    }

    /**
     * Every 5 s the loop checks PONG silence, then sends a PING. Example: with the last PONG at 0,
     * the checks at 5 s and 10 s pass, and at 15 s the age 15 000 exceeds 13 000, so the socket is
     * cancelled. The loop also ends once opened turns false.
     */
    private fun startHeartbeat() {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive && opened) {
                delay(5_000L)
                val now = SystemClock.elapsedRealtime()
                if (now - lastPongAt > 13_000L) {
                    AjaLog.event("SIGNAL", "HEARTBEAT_TIMEOUT", "age=${now - lastPongAt}ms")
                    socket?.cancel()
                    return@launch
                }
                // The server echoes t in PONG, which is how onMessage computes the round trip.
                send("PING", JSONObject().put("t", now))
            }
        }
    }

    /**
     * Shared path for a closed socket. Unlike onFailure it does not call onError.
     */
    private fun handleClosed(reason: String) {
        opened = false
        heartbeat?.cancel()
        authenticationTimeout?.cancel()
        authenticationTimeout = null
        failPending(IOException("WebSocket closed: $reason"))
        AjaLog.d("DISCONNECT", reason)
        if (!manualClose) listener.onClosed(reason)
    }

    /**
     * Fails each waiting request, then clears the map. A reply that arrives afterwards finds no
     * entry and only reaches the listener.
     */
    private fun failPending(error: Throwable) {
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
    }
}
