// Stand-in for the intercom server (the real one can't be had here): one signalling WebSocket client.
package standin.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * One authenticated WebSocket client. It is in [IntercomStandIn.clients] from open to close, with
 * the SFU transports, producers and consumers it made and the channels it listens on. A request (any
 * message with a requestId) gets a reply of type RESPONSE echoing the requestId, or type ERROR with
 * code and message. Requests, open and close run under the lock of [IntercomStandIn.clients], so
 * talk, listen and presence change in one order for everyone.
 */
class SignalingSession(private val server: IntercomStandIn, val account: Account) : WebSocketListener() {
    val id: String = UUID.randomUUID().toString()
    lateinit var socket: WebSocket
        private set

    private class Transport(val direction: String, var connected: Boolean = false)
    private class Refused(val code: String, message: String) : Exception(message)
    internal class Talk(val channelIds: List<String>, val rtpParameters: JSONObject)
    internal class Video(@Volatile var channelIds: List<String>, val appData: JSONObject, @Volatile var paused: Boolean, val rtpParameters: JSONObject)

    private val transports = ConcurrentHashMap<String, Transport>()
    private val producers = ConcurrentHashMap<String, String>()

    /** Live talk producers by producer id. */
    internal val talks = ConcurrentHashMap<String, Talk>()

    /** Live video producers by producer id. */
    internal val videos = ConcurrentHashMap<String, Video>()

    /** Live program audio producer ids. */
    internal val programAudio: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Producer ids by consumer id. */
    internal val consumers = ConcurrentHashMap<String, String>()

    /** Channels listened on, each with the L permission. */
    @Volatile private var listening: Set<String> = emptySet()

    /** Events a request causes, sent after its reply. */
    private var then: () -> Unit = {}

    fun send(message: JSONObject): Boolean = socket.send(message.toString())

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server.clients) {
        socket = webSocket
        server.clients[id] = this
        val names = JSONObject()
        server.options.channels.forEach { (channel, name) -> names.put(channel, name) }
        send(JSONObject().put("type", "CHANNEL_NAMES_UPDATE").put("channelNames", names))
        val sources = JSONArray()
        server.clients.values.forEach { owner -> owner.videos.keys.forEach { owner.videoSource(it, this)?.let(sources::put) } }
        send(JSONObject().put("type", "SFU_VIDEO_SOURCES").put("sources", sources))
        server.mainVideo?.let { send(JSONObject().put("type", "SFU_MAIN_VIDEO_CHANGED").put("producerId", it)) }
        broadcastPresence()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        val type = message.optString("type")
        if (type == "PING") {
            send(JSONObject().put("type", "PONG").put("t", message.opt("t")))
            return
        }
        val requestId = message.optString("requestId").takeIf { it.isNotBlank() }
        synchronized(server.clients) {
            val reply = try {
                handle(type, message)
            } catch (refused: Refused) {
                requestId?.let { send(JSONObject().put("type", "ERROR").put("requestId", it).put("code", refused.code).put("message", refused.message)) }
                return
            }
            requestId?.let { send(reply.put("type", "RESPONSE").put("requestId", it)) }
            then().also { then = {} }
        }
    }

    private fun handle(type: String, message: JSONObject): JSONObject = when (type) {
        "SFU_CREATE_TRANSPORT" -> {
            val direction = message.optString("direction")
            if (direction != "send" && direction != "recv") throw Refused("BAD_REQUEST", "direction must be send or recv")
            val transportId = UUID.randomUUID().toString()
            transports[transportId] = Transport(direction)
            JSONObject().put("params", transportParams(transportId))
        }
        "SFU_CONNECT_TRANSPORT" -> {
            val transport = transport(message)
            if (message.optJSONObject("dtlsParameters") == null) throw Refused("BAD_REQUEST", "dtlsParameters missing")
            transport.connected = true
            JSONObject().put("connected", true)
        }
        "SFU_PRODUCE" -> {
            val transport = transport(message)
            val kind = message.optString("kind")
            if (transport.direction != "send") throw Refused("BAD_REQUEST", "not a send transport")
            if (kind != "audio" && kind != "video") throw Refused("BAD_REQUEST", "kind must be audio or video")
            if (message.optJSONObject("rtpParameters") == null) throw Refused("BAD_REQUEST", "rtpParameters missing")
            // Talk: audio marked role "talk" or not program audio; it needs T on each of its channels.
            val appData = message.optJSONObject("appData")
            val talk = kind == "audio" && (appData?.optString("role") == "talk" || !message.optBoolean("programAudio"))
            val channelIds = (message.optJSONArray("channelIds") ?: appData?.optJSONArray("channelIds")).strings().distinct()
            if (talk && channelIds.isEmpty()) throw Refused("BAD_REQUEST", "channelIds missing")
            if (talk && channelIds.any { it !in account.talk }) throw Refused("NO_TALK_PERMISSION", "no talk permission on every channel")
            // Video goes out on the channels of its list that grant videoTx.
            val videoChannelIds = channelIds.filter { it in account.videoTx }
            if (kind == "video" && videoChannelIds.isEmpty()) throw Refused("NO_VIDEO_TX_PERMISSION", "no video TX permission on any channel")
            val producerId = UUID.randomUUID().toString()
            producers[producerId] = message.getString("transportId")
            if (kind == "audio" && !talk) programAudio += producerId
            if (kind == "video") {
                videos[producerId] = Video(videoChannelIds, appData ?: JSONObject(), appData?.optBoolean("paused") == true, message.getJSONObject("rtpParameters"))
                then = { announceVideo(producerId, emptyList()) }
            }
            if (talk) {
                talks[producerId] = Talk(channelIds, message.getJSONObject("rtpParameters"))
                then = {
                    server.clients.values.filter { it !== this && channelIds.any(it.listening::contains) }.forEach { it.send(newProducer(producerId)) }
                    broadcastPresence()
                }
            }
            JSONObject().put("producerId", producerId)
        }
        "SFU_CLOSE_PRODUCER" -> {
            val producerId = message.optString("producerId")
            producers.remove(producerId) ?: throw Refused("PRODUCER_NOT_FOUND", "unknown producer")
            programAudio -= producerId
            if (talks.remove(producerId) != null) then = { closeConsumers(producerId); broadcastPresence() }
            if (videos.containsKey(producerId)) then = { closeVideo(producerId) }
            JSONObject().put("closed", true)
        }
        "SFU_PAUSE_PRODUCER", "SFU_RESUME_PRODUCER" -> {
            val producerId = message.optString("producerId")
            val video = videos[producerId] ?: throw Refused("PRODUCER_NOT_FOUND", "unknown video producer")
            video.paused = type == "SFU_PAUSE_PRODUCER"
            then = { announceVideo(producerId, emptyList()) }
            JSONObject().put("paused", video.paused)
        }
        // The main video is one producer for everyone; an empty or unknown id clears it.
        // Its publisher is asked for program audio, and the one before is told it is no longer needed.
        "SFU_SET_MAIN_VIDEO" -> {
            val producerId = message.optString("producerId")
            val before = server.mainVideo
            server.mainVideo = producerId.takeIf { id -> server.clients.values.any { it.videos.containsKey(id) } }
            val changed = server.mainVideo?.let { JSONObject().put("type", "SFU_MAIN_VIDEO_CHANGED").put("producerId", it) }
                ?: JSONObject().put("type", "SFU_MAIN_VIDEO_CLEARED")
            then = {
                server.clients.values.forEach { it.send(changed) }
                if (before != server.mainVideo) programAudioRequired(before, false)
                programAudioRequired(server.mainVideo, true)
            }
            JSONObject().put("producerId", server.mainVideo)
        }
        // Moves the live video producers to the channels of the list that grant videoTx; with none, the video goes out nowhere.
        "VIDEO_TX_SELECTION" -> {
            val channelIds = message.optJSONArray("channelIds").strings().distinct().filter { it in account.videoTx }
            then = {
                send(JSONObject().put("type", "VIDEO_TX_SELECTION_STATE").put("mode", message.optString("mode")).put("channelIds", JSONArray(channelIds)))
                videos.forEach { (producerId, video) ->
                    val before = video.channelIds
                    video.channelIds = channelIds
                    announceVideo(producerId, before)
                }
            }
            JSONObject().put("channelIds", JSONArray(channelIds))
        }
        "SFU_ROUTER_CAPABILITIES" -> JSONObject()
            .put(
                "routerRtpCapabilities",
                JSONObject().put(
                    "codecs",
                    JSONArray()
                        .put(JSONObject().put("kind", "audio").put("mimeType", "audio/opus").put("clockRate", 48000).put("channels", 2))
                        .put(JSONObject().put("kind", "video").put("mimeType", "video/VP8").put("clockRate", 90000)),
                ),
            )
            .put("dedicatedProgramAudio", true)
        "SFU_CONSUME" -> consumeVideo(message) ?: run {
            if (transport(message).direction != "recv") throw Refused("BAD_REQUEST", "not a recv transport")
            val producerId = message.optString("producerId")
            val owner = server.clients.values.firstOrNull { it.talks.containsKey(producerId) }
                ?: throw Refused("PRODUCER_NOT_FOUND", "unknown producer")
            val heard = owner.talks.getValue(producerId).channelIds.filter(listening::contains)
            if (heard.isEmpty()) throw Refused("NOT_LISTENING", "not listening on the producer's channels")
            val consumerId = UUID.randomUUID().toString()
            consumers[consumerId] = producerId
            JSONObject().put("id", consumerId).put("producerId", producerId).put("kind", "audio")
                .put("rtpParameters", owner.talks.getValue(producerId).rtpParameters)
                .put("userId", owner.account.id).put("username", owner.account.username).put("channelIds", JSONArray(heard))
        }
        "LISTEN_STATE" -> {
            val accepted = message.optJSONArray("channelIds").strings().filter { it in account.listen }.distinct()
            val added = accepted - listening
            listening = accepted.toSet()
            then = {
                broadcastPresence()
                server.clients.values.filter { it !== this }.forEach { owner ->
                    owner.talks.forEach { (producerId, talk) -> if (talk.channelIds.any(added::contains)) send(owner.newProducer(producerId)) }
                }
            }
            JSONObject().put("channelIds", JSONArray(accepted))
        }
        // Tally, transcript phrases and the processing notice come from an admin; they go to the
        // other clients listening on the named channels (the processing notice to all).
        "TALLY_SET", "TRANSCRIPT_PHRASE", "PROCESSING_STATE" -> {
            if (!account.isAdmin) throw Refused("FORBIDDEN", "admin only")
            val channelIds = message.optJSONArray("channelIds").strings()
            val relayed = JSONObject(message.toString()).apply {
                remove("requestId")
                if (type == "TALLY_SET") put("type", "TALLY_STATE_UPDATE")
            }
            then = {
                server.clients.values.filter { it !== this && (type == "PROCESSING_STATE" || channelIds.any(it.listening::contains)) }
                    .forEach { it.send(relayed) }
            }
            JSONObject().put("relayed", true)
        }
        // A PTTX goes to the other clients that listen on one of its channels; the reply counts them.
        "PTTX_SEND" -> {
            val channelIds = message.optJSONArray("channelIds").strings()
            val kind = message.optString("kind")
            val text = message.optString("text").trim()
            val limit = when (kind) { "preset" -> 40; "custom" -> 160; else -> throw Refused("BAD_REQUEST", "kind must be preset or custom") }
            if (text.isEmpty() || text.length > limit) throw Refused("BAD_REQUEST", "text empty or too long")
            if (channelIds.isEmpty() || channelIds.distinct().size != channelIds.size) throw Refused("BAD_REQUEST", "channelIds missing")
            if (channelIds.any { it !in account.talk }) throw Refused("NO_TALK_PERMISSION", "no talk permission on every channel")
            val messageId = message.optString("clientMessageId").ifBlank { UUID.randomUUID().toString() }
            val relayed = JSONObject().put("type", "PTTX_MESSAGE").put("messageId", messageId).put("senderId", account.id)
                .put("senderName", account.username).put("kind", kind).put("text", text).put("channelIds", JSONArray(channelIds))
                .put("color", message.optString("color", "neutral")).put("slotId", message.opt("slotId"))
                .put("speak", message.optBoolean("speak")).put("createdAt", System.currentTimeMillis())
                .put("priority", message.optString("priority", "LOW"))
            val recipients = server.clients.values.filter { it !== this && channelIds.any(it.listening::contains) }
            val delivered = recipients.count { it.send(relayed) }
            JSONObject().put("messageId", messageId).put("deliveredCount", delivered).put("recipientCount", recipients.map { it.account.id }.distinct().size)
        }
        else -> throw Refused("UNSUPPORTED", "unsupported message type: $type")
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { optString(it) }

    private fun newProducer(producerId: String): JSONObject = JSONObject().put("type", "SFU_NEW_PRODUCER")
        .put("producerId", producerId).put("kind", "audio").put("userId", account.id).put("username", account.username)
        .put("role", account.role).put("channelIds", JSONArray(talks[producerId]?.channelIds.orEmpty()))

    /** SFU_CONSUME of a video producer, which needs videoRx on one of its channels; null for any other producer. */
    private fun consumeVideo(message: JSONObject): JSONObject? {
        val producerId = message.optString("producerId")
        val owner = server.clients.values.firstOrNull { it.videos.containsKey(producerId) } ?: return null
        if (transport(message).direction != "recv") throw Refused("BAD_REQUEST", "not a recv transport")
        val source = owner.videoSource(producerId, this) ?: throw Refused("NO_VIDEO_RX_PERMISSION", "no video RX permission on the producer's channels")
        val consumerId = UUID.randomUUID().toString()
        consumers[consumerId] = producerId
        return JSONObject().put("id", consumerId).put("producerId", producerId).put("kind", "video")
            .put("rtpParameters", owner.videos.getValue(producerId).rtpParameters)
            .put("userId", owner.account.id).put("channelIds", source.getJSONArray("channelIds"))
    }

    /** [producerId] as a video source for [viewer], on the channels where it has videoRx; null if it sees none. */
    private fun videoSource(producerId: String, viewer: SignalingSession): JSONObject? {
        val video = videos[producerId] ?: return null
        val seen = video.channelIds.filter { it in viewer.account.videoRx }
        if (viewer === this || seen.isEmpty()) return null
        return JSONObject().put("kind", "video").put("producerId", producerId).put("userId", account.id)
            .put("username", account.username).put("channelIds", JSONArray(seen))
            .put("displayName", video.appData.optString("displayName")).put("sourceType", video.appData.optString("sourceType"))
            .put("paused", video.paused)
    }

    /** Tells the other clients about [producerId]: added (or changed) where visible, removed where it was on [before] only. */
    private fun announceVideo(producerId: String, before: List<String>) = server.clients.values.forEach { viewer ->
        val source = videoSource(producerId, viewer)
        when {
            source != null -> viewer.send(JSONObject(source.toString()).put("type", "SFU_VIDEO_SOURCE_ADDED"))
            viewer !== this && before.any { it in viewer.account.videoRx } -> viewer.send(videoRemoved(producerId))
        }
        if (source == null) viewer.consumers.values.removeIf(producerId::equals)
    }

    private fun videoRemoved(producerId: String) = JSONObject().put("type", "SFU_VIDEO_SOURCE_REMOVED").put("producerId", producerId)

    /** Removes the video producer for everyone who could see it, ends its consumers and clears it as main video. */
    private fun closeVideo(producerId: String) {
        val video = videos.remove(producerId) ?: return
        server.clients.values.filter { it !== this && video.channelIds.any(it.account.videoRx::contains) }.forEach { it.send(videoRemoved(producerId)) }
        closeConsumers(producerId)
        if (server.mainVideo == producerId) {
            server.mainVideo = null
            server.clients.values.forEach { it.send(JSONObject().put("type", "SFU_MAIN_VIDEO_CLEARED")) }
        }
    }

    private fun programAudioRequired(producerId: String?, required: Boolean) = server.clients.values
        .firstOrNull { producerId != null && it.videos.containsKey(producerId) }
        ?.send(JSONObject().put("type", "PROGRAM_AUDIO_REQUIRED").put("producerId", producerId).put("required", required).put("audioSource", "USB"))

    /** Ends every consumer of [producerId], telling its client. */
    private fun closeConsumers(producerId: String) = server.clients.values.forEach {
        if (it.consumers.values.removeIf(producerId::equals)) it.send(JSONObject().put("type", "SFU_CONSUMER_CLOSED").put("producerId", producerId))
    }

    /** Each channel's online users that listen or talk on it, sent to every client. */
    private fun broadcastPresence() {
        val channels = JSONObject()
        val byUser = server.clients.values.groupBy { it.account }
        server.options.channels.keys.forEach { channel ->
            val users = JSONArray()
            byUser.forEach { (account, sessions) ->
                val listens = sessions.any { channel in it.listening }
                val talking = sessions.any { s -> s.talks.values.any { channel in it.channelIds } }
                if (listens || talking) {
                    users.put(
                        JSONObject().put("userId", account.id).put("username", account.username).put("role", account.role)
                            .put("listening", listens).put("talking", talking),
                    )
                }
            }
            channels.put(channel, users)
        }
        val update = JSONObject().put("type", "PRESENCE_UPDATE").put("channels", channels)
        server.clients.values.forEach { it.send(update) }
    }

    private fun transport(message: JSONObject): Transport =
        transports[message.optString("transportId")] ?: throw Refused("TRANSPORT_NOT_FOUND", "unknown transport")

    /** Made-up ICE and DTLS values in the shape a send transport is built from; no media flows. */
    private fun transportParams(transportId: String): JSONObject {
        val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }
        return JSONObject()
            .put("id", transportId)
            .put(
                "iceParameters",
                JSONObject().put("usernameFragment", transportId.take(8)).put("password", UUID.randomUUID().toString()).put("iceLite", true),
            )
            .put(
                "iceCandidates",
                JSONArray().put(
                    JSONObject().put("foundation", "udpcandidate").put("priority", 1076302079).put("ip", server.options.host)
                        .put("protocol", "udp").put("port", 40000).put("type", "host"),
                ),
            )
            .put("dtlsParameters", JSONObject().put("role", "auto").put("fingerprints", JSONArray().put(JSONObject().put("algorithm", "sha-256").put("value", fingerprint))))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        leave()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

    /** Goes offline: its talk producers close for their consumers and everyone gets the new presence. */
    private fun leave(): Unit = synchronized(server.clients) {
        if (server.clients.remove(id) == null) return
        talks.keys.forEach(::closeConsumers)
        talks.clear()
        videos.keys.toList().forEach(::closeVideo)
        broadcastPresence()
    }
}
