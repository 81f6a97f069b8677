// Stand-in for the intercom server (the real one can't be had here): command line start.
package standin.server

import java.io.File

private const val USAGE = """Options:
  --host ADDR                bind and advertised address (127.0.0.1)
  --port N                   edge HTTPS/WebSocket port (3026; 0 = any free)
  --cloud-port N             cloud listener port (0 = any free); --no-cloud runs none
  --users FILE               accounts (and channel names) as JSON
  --user NAME:PASS[:ROLE[:TALK[:LISTEN[:VIDEOTX[:VIDEORX]]]]]   an account; channel lists comma-separated
  --channel ID=NAME          a channel name (repeatable; default channels 1..6)
  --edge-id UUID             lowercase UUID (random when absent)
  --name TEXT                display name
  --org CODE, --org-name TEXT           organisation the directory knows
  --access-link-secret S, --access-link-user NAME   one-time access link (S: 43 chars of A-Za-z0-9_-)
  --no-login-users           do not list users on /api/login-users
  --root-pem FILE            write the root certificate (PEM)
  --trust-store FILE         write a PKCS12 trust store holding the root
  --trust-store-password PW  its password (standin)"""

fun main(args: Array<String>) {
    val accounts = mutableListOf<Account>()
    val channels = linkedMapOf<String, String>()
    val values = mutableMapOf<String, String>()
    val flags = mutableSetOf<String>()
    val queue = ArrayDeque(args.toList())
    while (queue.isNotEmpty()) {
        val name = queue.removeFirst()
        if (name in setOf("--no-cloud", "--no-login-users")) {
            flags += name
            continue
        }
        require(name in VALUED) { "unknown option $name\n$USAGE" }
        val value = queue.removeFirstOrNull() ?: throw IllegalArgumentException("$name needs a value\n$USAGE")
        when (name) {
            "--users" -> Options.readUsersFile(File(value)).let { (fileAccounts, names) ->
                accounts += fileAccounts
                names?.let(channels::putAll)
            }
            "--user" -> accounts += Options.parseUser(value)
            "--channel" -> value.split('=', limit = 2).let { parts -> channels[parts[0]] = parts.getOrElse(1) { parts[0] } }
            else -> values[name] = value
        }
    }
    require(accounts.isNotEmpty()) { "no accounts: give --users or --user\n$USAGE" }
    val defaults = Options(accounts)
    val server = IntercomStandIn(
        Options(
            accounts = accounts,
            channels = channels.ifEmpty { defaults.channels },
            host = values["--host"] ?: defaults.host,
            port = values["--port"]?.toInt() ?: 3026,
            cloudPort = if ("--no-cloud" in flags) null else values["--cloud-port"]?.toInt() ?: 0,
            edgeId = values["--edge-id"],
            displayName = values["--name"] ?: defaults.displayName,
            orgCode = values["--org"]?.lowercase(),
            orgName = values["--org-name"],
            accessLinkSecret = values["--access-link-secret"],
            accessLinkUser = values["--access-link-user"],
            loginUsersListed = "--no-login-users" !in flags,
        ),
    ).start()
    val rootPem = values["--root-pem"]?.let(::File)
    val trustStore = values["--trust-store"]?.let(::File)
    val trustPassword = values["--trust-store-password"] ?: IntercomStandIn.TRUST_PASSWORD
    rootPem?.writeText(server.rootPem())
    trustStore?.let { server.writeTrustStore(it, trustPassword) }
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Stand-in intercom server: edge ${server.lanBase} (edge id ${server.edgeId}, TLS name ${server.edgeId}.edge.talkback.example)")
    server.cloudUrl?.let { println("cloud listener $it") }
    rootPem?.let { println("root certificate ${it.absolutePath}") }
    trustStore?.let { println("trust store ${it.absolutePath} (PKCS12, password $trustPassword)") }
    Thread.currentThread().join()
}

private val VALUED = setOf(
    "--host", "--port", "--cloud-port", "--users", "--user", "--channel", "--edge-id", "--name", "--org", "--org-name",
    "--access-link-secret", "--access-link-user", "--root-pem", "--trust-store", "--trust-store-password",
)
