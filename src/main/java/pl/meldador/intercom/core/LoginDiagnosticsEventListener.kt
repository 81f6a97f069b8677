/*
 * Hooks into OkHttp's per-call event callbacks and writes each connection stage as a LoginLog line
 * prefixed with the label. OkHttp invokes the callbacks as the call progresses, so the log reads
 * as a timeline: call start, DNS, TCP connect, TLS handshake, request headers, response headers,
 * then call end or failure. Failures go through LoginLog.error, which classifies the IOException
 * into a category. The listener keeps no state besides the label.
 */
package pl.meldador.intercom.core

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Loguje etapy połączenia OkHttp (DNS / TCP / TLS / HTTP) przez [LoginLog],
 * z prefiksem [label]. Wszystkie pola przechodzą przez [LogRedactor].
 */
class LoginDiagnosticsEventListener(private val label: String) : EventListener() {
    override fun callStart(call: Call) {
        LoginLog.stage("$label CALL_START", call.request().url.toString())
    }

    override fun dnsStart(call: Call, domainName: String) {
        LoginLog.stage("$label DNS_START", domainName)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // hostAddress can be null, so the address's toString is the fallback; an empty list leaves
        // nothing after the arrow.
        LoginLog.stage("$label DNS_END", "$domainName -> ${inetAddressList.joinToString { it.hostAddress ?: it.toString() }}")
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        LoginLog.stage("$label TCP_CONNECT_START", inetSocketAddress.toString())
    }

    override fun secureConnectStart(call: Call) {
        LoginLog.stage("$label TLS_CONNECT_START", "identity=${call.request().url.host}")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // The handshake is nullable here, so a missing one logs "brak handshake" instead of the
        // version and cipher.
        LoginLog.stage(
            "$label TLS_HANDSHAKE_END",
            handshake?.let { "tlsVersion=${it.tlsVersion} cipherSuite=${it.cipherSuite}" } ?: "brak handshake",
        )
        // The identity-verified line carries no label prefix and is written only when a handshake
        // exists; chainLength counts the peer certificates.
        handshake?.let {
            LoginLog.stage(
                "TLS_IDENTITY_VERIFIED",
                "identity=${call.request().url.host} verifier=platform chainLength=${it.peerCertificates.size}",
            )
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        LoginLog.stage("$label TCP_CONNECT_END", "protocol=$protocol")
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        // Logged with the target address. OkHttp may still try another route after this, so this
        // line alone does not mean the call failed.
        LoginLog.error("$label TCP_OR_TLS_CONNECT", ioe, inetSocketAddress.toString())
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        LoginLog.stage("$label HTTP_REQUEST_SENT", "${request.method} ${request.url}")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        LoginLog.stage("$label HTTP_RESPONSE_HEADERS", "status=${response.code} ${response.message}")
    }

    override fun callFailed(call: Call, ioe: IOException) {
        LoginLog.error("$label CALL", ioe, call.request().url.toString())
    }

    override fun callEnd(call: Call) {
        LoginLog.stage("$label CALL_END", call.request().url.toString())
    }
}
