// Stand-in for the intercom server (the real one can't be had here): accounts, channels and options.
package standin.server

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One account. Channel sets hold channel ids; [id] is the user id the server reports; [volumesLocked]
 * makes its userConfig lock the volumes.
 */
data class Account(
    val username: String,
    val password: String,
    val role: String = "user",
    val talk: Set<String> = emptySet(),
    val listen: Set<String> = emptySet(),
    val videoTx: Set<String> = emptySet(),
    val videoRx: Set<String> = emptySet(),
    val id: String = username,
    val volumesLocked: Boolean = false,
) {
    val isAdmin: Boolean get() = role == "admin"
}

/**
 * Port 0 lets the OS choose. [cloudPort] null runs no cloud listener. [edgeId] null makes a random
 * lowercase UUID. [accessLinkSecret] is good once, for [accessLinkUser].
 */
data class Options(
    val accounts: List<Account>,
    val channels: Map<String, String> = (1..6).associate { "$it" to "Channel $it" },
    val host: String = "127.0.0.1",
    val port: Int = 0,
    val cloudPort: Int? = 0,
    val edgeId: String? = null,
    val displayName: String = "Stand-in intercom",
    val orgCode: String? = null,
    val orgName: String? = null,
    val accessLinkSecret: String? = null,
    val accessLinkUser: String? = null,
    val loginUsersListed: Boolean = true,
) {
    init {
        require(accounts.map { it.username }.toSet().size == accounts.size) { "duplicate user name" }
        require(edgeId == null || EDGE_ID.matches(edgeId)) { "edge id must be a lowercase UUID" }
        require(accessLinkSecret == null || SECRET.matches(accessLinkSecret)) { "access-link secret must be 43 chars of [A-Za-z0-9_-]" }
        require(accessLinkSecret == null || accounts.any { it.username == accessLinkUser }) { "access-link user must be an account" }
    }

    companion object {
        private val EDGE_ID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        private val SECRET = Regex("^[A-Za-z0-9_-]{43}$")

        fun randomEdgeId(): String = UUID.randomUUID().toString()

        /**
         * Reads `{"channels":{"1":"Name"},"users":[{"username","password","role","talk":[..],
         * "listen":[..],"videoTx":[..],"videoRx":[..],"id"}]}`; channels are optional.
         */
        fun readUsersFile(file: File): Pair<List<Account>, Map<String, String>?> {
            val json = JSONObject(file.readText())
            val users = json.getJSONArray("users")
            val accounts = List(users.length()) { i ->
                val u = users.getJSONObject(i)
                val username = u.getString("username")
                Account(
                    username = username,
                    password = u.getString("password"),
                    role = u.optString("role", "user"),
                    talk = u.optJSONArray("talk").ids(),
                    listen = u.optJSONArray("listen").ids(),
                    videoTx = u.optJSONArray("videoTx").ids(),
                    videoRx = u.optJSONArray("videoRx").ids(),
                    id = u.optString("id").ifBlank { username },
                )
            }
            val channels = json.optJSONObject("channels")?.let { c -> c.keys().asSequence().associateWith { c.getString(it) } }
            return accounts to channels
        }

        /** `name:password[:role[:talk[:listen[:videoTx[:videoRx]]]]]`, channel lists comma-separated. */
        fun parseUser(spec: String): Account {
            val p = spec.split(':')
            require(p.size >= 2 && p[0].isNotBlank()) { "--user needs name:password" }
            fun set(i: Int) = p.getOrNull(i).orEmpty().split(',').filter { it.isNotBlank() }.toSet()
            return Account(p[0], p[1], p.getOrNull(2)?.ifBlank { null } ?: "user", set(3), set(4), set(5), set(6))
        }

        private fun JSONArray?.ids(): Set<String> =
            if (this == null) emptySet() else (0 until length()).map { getString(it) }.toSet()
    }
}
