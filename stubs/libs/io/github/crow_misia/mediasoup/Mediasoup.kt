// Stand-in for io.github.crow_misia.mediasoup (native mediasoup client can't run here): called members only.
package io.github.crow_misia.mediasoup

import android.content.Context
import io.github.crow_misia.webrtc.log.LogHandler
import org.webrtc.AudioTrack
import org.webrtc.Logging
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.VideoTrack

/**
 * Initialisation does nothing here and no transport ever calls onConnectionStateChange, while the
 * mediasoup client library loads its native code and reports each transport's connection state as
 * it changes.
 */
object MediasoupClient {
    fun initialize(applicationContext: Context, loggerHandler: LogHandler, loggerLevel: Logging.Severity) = Unit
}

class Device(factory: PeerConnectionFactory) {
    private var loaded = false
    private var disposed = false

    /** The stand-in device can receive whatever the router offered. */
    var rtpCapabilities = ""
        private set

    /**
     * A second load succeeds here and transports can be created before any load, whereas the
     * library's device throws in both cases.
     */
    fun load(routerRtpCapabilities: String, rtcConfig: PeerConnection.RTCConfiguration?) {
        loaded = true
        rtpCapabilities = routerRtpCapabilities
    }

    fun createSendTransport(
        listener: SendTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String?,
        rtcConfig: PeerConnection.RTCConfiguration?,
    ): SendTransport = SendTransport(listener, id)

    fun createRecvTransport(
        listener: RecvTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String?,
        rtcConfig: PeerConnection.RTCConfiguration?,
    ): RecvTransport = RecvTransport(listener, id)

    fun dispose() {
        disposed = true
    }
}

abstract class Transport internal constructor(val id: String) {
    var closed = false
        private set
    private var disposed = false

    fun close() {
        closed = true
    }

    fun dispose() {
        disposed = true
    }

    interface Listener {
        fun onConnect(transport: Transport, dtlsParameters: String)

        fun onConnectionStateChange(transport: Transport, newState: String)
    }
}

class SendTransport internal constructor(private val listener: Listener, id: String) : Transport(id) {
    private var connected = false

    /** The first produce connects the transport; the id onProduce returns becomes the producer's. */
    fun produce(
        listener: Producer.Listener,
        track: MediaStreamTrack,
        encodings: List<RtpParameters.Encoding>?,
        codecOptions: String?,
        codec: String?,
        appData: String?,
    ): Producer {
        if (!connected) {
            connected = true
            // The library passes the local DTLS parameters to onConnect and the producer's real
            // RTP parameters to onProduce; this stub passes an empty JSON object to both.
            this.listener.onConnect(this, "{}")
        }
        val kind = if (track is VideoTrack) "video" else "audio"
        return Producer(this.listener.onProduce(this, kind, "{}", appData), track)
    }

    interface Listener : Transport.Listener {
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String

        fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?,
        ): String
    }
}

class RecvTransport internal constructor(private val listener: Listener, id: String) : Transport(id) {
    private var connected = false

    /** The first consume connects the transport; the consumer plays a track of its own of [kind]. */
    fun consume(
        listener: Consumer.Listener,
        id: String,
        producerId: String,
        kind: String,
        rtpParameters: String,
        appData: String?,
    ): Consumer {
        if (!connected) {
            connected = true
            this.listener.onConnect(this, "{}")
        }
        return Consumer(id, producerId, kind, if (kind == "video") VideoTrack() else AudioTrack())
    }

    interface Listener : Transport.Listener
}

/** Closing or disposing a producer also disposes its track. */
class Producer internal constructor(val id: String, private val track: MediaStreamTrack) {
    val rtpSender = RtpSender()
    /** No native stats here: an empty report. */
    val stats = "{}"
    var closed = false
        private set
    var paused = false
        private set
    private var disposed = false

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun close() {
        closed = true
        track.dispose()
    }

    fun dispose() {
        disposed = true
        track.dispose()
    }

    interface Listener {
        fun onTransportClose(producer: Producer)
    }
}

/** Disposing a consumer also disposes its track. */
class Consumer internal constructor(
    val id: String,
    val producerId: String,
    val kind: String,
    val track: MediaStreamTrack,
) {
    /** No native stats here: an empty report. */
    val stats = "{}"
    var closed = false
        private set

    fun close() {
        closed = true
    }

    fun dispose() {
        track.dispose()
    }

    interface Listener {
        fun onTransportClose(consumer: Consumer)
    }
}
