// Stand-in for io.github.crow_misia.webrtc (mediasoup client's WebRTC helpers; native, can't run here): called members only.
package io.github.crow_misia.webrtc.log

interface LogHandler {
    fun log(priority: Int, tag: String?, throwable: Throwable?, message: String?, vararg args: Any?)
}
