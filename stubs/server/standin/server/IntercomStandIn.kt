// Stand-in for the intercom server (the real one can't be had here): listeners, TLS and in-memory state.
package standin.server

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The edge listener serves a leaf whose only name is `<edgeId>.edge.talkback.example`; the cloud
 * listener (kind AJA_CLOUD) serves one for `localhost`. Both are issued by [root], made here, and
 * serve the same API, directory and WebSocket.
 */
class IntercomStandIn(val options: Options) : Closeable {
    val edgeId: String = options.edgeId ?: Options.randomEdgeId()
    val root: HeldCertificate = HeldCertificate.Builder()
        .certificateAuthority(0)
        .commonName("Stand-in intercom root")
        .build()

    private var edge = MockWebServer()
    private val cloud = options.cloudPort?.let { MockWebServer() }

    private val accounts = options.accounts.associateBy { it.username }
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val pttx = ConcurrentHashMap<String, Pttx>()
    private val accessLinkUsed = AtomicBoolean(false)

    /** Content reports as received: user id, target, reason. */
    internal val reports: MutableList<Triple<String, String, String>> = Collections.synchronizedList(mutableListOf())

    /** User ids whose PTT an admin forced on. */
    internal val forcedPtt: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Online WebSocket clients by session id; send to one or iterate to broadcast. */
    internal val clients = ConcurrentHashMap<String, SignalingSession>()

    /** The main video's producer id, the same for every client. */
    @Volatile internal var mainVideo: String? = null

    class Pttx(val presets: JSONArray, val revision: Long)

    val port: Int get() = edge.port
    val cloudPort: Int? get() = cloud?.port
    val lanBase: String get() = "https://${options.host}:${edge.port}"
    val cloudUrl: String? get() = cloud?.let { "https://localhost:${it.port}" }

    fun start(): IntercomStandIn {
        serveEdge(options.port)
        cloud?.let { serve(it, "localhost", "AJA_CLOUD", options.cloudPort!!) }
        return this
    }

    private fun serve(server: MockWebServer, name: String, kind: String, port: Int) {
        val leaf = HeldCertificate.Builder().addSubjectAlternativeName(name).signedBy(root).build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = Api(this, kind)
        // A port of our own choosing, as MockWebServer leaves a chosen one reusable after its connections close.
        server.start(InetAddress.getByName(options.host), if (port != 0) port else ServerSocket(0).use { it.localPort })
    }

    /** Closes the edge port, so connections to it are refused at once, until [reopen]; accounts, tokens and state stay. */
    fun closePort() {
        clients.values.forEach { it.socket.close(1001, "server closing") }
        edge.shutdown()
    }

    /** Listens again on the edge port that [closePort] closed. */
    fun reopen() {
        val port = edge.port
        edge = MockWebServer()
        serveEdge(port)
    }

    private fun serveEdge(port: Int) = serve(edge, "$edgeId.edge.talkback.example", "LOCAL_EDGE", port)

    override fun close() {
        closePort()
        cloud?.shutdown()
    }

    fun rootPem(): String = root.certificatePem()

    /** A PKCS12 store holding only the root, for javax.net.ssl.trustStore. */
    fun writeTrustStore(file: File, password: String) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("standin-root", root.certificate)
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }

    /**
     * Makes this JVM's default trust (what the platform trust manager reads) hold only the root,
     * so clients built afterwards with no TLS settings of their own trust the stand-in.
     */
    fun trustInThisJvm() {
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        writeTrustStore(file, TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
    }

    fun account(username: String?): Account? = accounts[username]

    fun login(username: String, password: String): String? {
        val account = accounts[username]?.takeIf { it.password == password } ?: return null
        return issueToken(account)
    }

    fun issueToken(account: Account): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also { tokens[it] = account }
    }

    fun accountForToken(token: String?): Account? = token?.let { tokens[it] }

    /** Good once: the first matching secret is spent. */
    fun exchangeAccessLink(secret: String): Account? {
        if (options.accessLinkSecret == null || secret != options.accessLinkSecret) return null
        if (!accessLinkUsed.compareAndSet(false, true)) return null
        return accounts[options.accessLinkUser]
    }

    fun pttxOf(account: Account): Pttx = pttx[account.id] ?: Pttx(JSONArray(), 0)

    /** Saves when [baseRevision] (null counts as 0) is the current revision; returns (saved, current). */
    fun savePttx(account: Account, presets: JSONArray, baseRevision: Long?): Pair<Boolean, Pttx> = synchronized(pttx) {
        val current = pttxOf(account)
        if ((baseRevision ?: 0) != current.revision) return false to current
        val next = Pttx(presets, current.revision + 1)
        pttx[account.id] = next
        true to next
    }

    fun isOnline(userId: String): Boolean = clients.values.any { it.account.id == userId }

    /** Whether the user has a live talk producer. */
    fun isTalking(userId: String): Boolean = clients.values.any { it.account.id == userId && it.talks.isNotEmpty() }

    /** The connection object of /api/me, also the access link's remoteAccess. */
    fun connection(kind: String): JSONObject = JSONObject()
        .put("endpointKind", kind)
        .put("federationState", "INACTIVE")
        .put("endpoints", JSONObject().put("serverId", edgeId).put("lanBase", lanBase))
        .apply {
            cloudUrl?.let { put("cloudStatus", cloudStatus).put("cloud", JSONObject().put("endpoint", it)) }
        }

    /** The organisation's cloud access as the API reports it: ACTIVE, or DISABLED when it is turned off. */
    @Volatile
    var cloudStatus: String = "ACTIVE"

    companion object {
        const val TRUST_PASSWORD = "standin"
    }
}
