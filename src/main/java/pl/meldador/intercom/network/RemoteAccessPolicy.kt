package pl.meldador.intercom.network

import java.net.URI

import org.json.JSONObject

import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.ServerConfig

/**
 * Rules for applying server-advertised connection data to the remembered
 * Cloud and public endpoints.
 */
object RemoteAccessPolicy {
    data class Remembered(
        val cloud: ServerConfig?,
        val advertisedPublic: ServerConfig?,
    )

    data class Advert(
        val cloudStatus: String?,
        val cloudEndpoint: String?,
        val publicBase: String?,
        val lanBase: String? = null,
        val serverId: String? = null,
        val cloudReason: String? = null,
    )

    const val STATUS_ACTIVE = "ACTIVE"
    const val STATUS_PENDING = "PENDING"
    const val STATUS_DISABLED = "DISABLED"

    /** Reason reported when cloud access has been disabled. */
    const val CLOUD_ACCESS_DISABLED = "CLOUD_ACCESS_DISABLED"

    fun parse(connection: JSONObject?): Advert? {
        if (connection == null) return null
        val endpoints = connection.optJSONObject("endpoints")
        val cloud = connection.optJSONObject("cloud")
        return Advert(
            cloudStatus = connection.stringOrNull("cloudStatus"),
            cloudEndpoint = cloud?.stringOrNull("endpoint"),
            publicBase = endpoints?.stringOrNull("publicBase"),
            lanBase = endpoints?.stringOrNull("lanBase"),
            serverId = endpoints?.stringOrNull("serverId"),
            cloudReason = connection.stringOrNull("cloudReason"),
        )
    }

    /**
     * Accepts only an HTTPS origin without user info in its URL.
     * Returns null instead of throwing for anything else.
     */
    fun endpoint(value: String?, kind: EndpointKind): ServerConfig? {
        if (value.isNullOrBlank()) return null
        return runCatching {
            val uri = URI(value.trim())
            require(uri.scheme.equals("https", ignoreCase = true))
            require(uri.rawUserInfo == null)
            val host = requireNotNull(uri.host).removePrefix("[").removeSuffix("]").also {
                require(it.isNotBlank())
            }
            ServerConfig(host, uri.port.takeIf { it in 1..65535 } ?: 443, kind)
        }.getOrNull()
    }

    /**
     * A disabled status removes the remembered Cloud endpoint; an active (or
     * missing) status replaces it with a valid advertised one. Any other status
     * keeps the remembered Cloud endpoint.
     */
    fun apply(remembered: Remembered, advert: Advert?): Remembered {
        if (advert == null) return remembered

        val advertisedCloud = endpoint(advert.cloudEndpoint, EndpointKind.AJA_CLOUD)
        val cloud = when (advert.cloudStatus) {
            STATUS_DISABLED -> null
            STATUS_ACTIVE, null -> advertisedCloud ?: remembered.cloud
            else -> remembered.cloud
        }
        return Remembered(
            cloud = cloud,
            advertisedPublic = endpoint(advert.publicBase, EndpointKind.MANUAL_PUBLIC)
                ?: remembered.advertisedPublic,
        )
    }

    /** Whether logout may remove the remembered Cloud grant for this reason. */
    fun logoutForgetsCloud(reason: String?): Boolean =
        reason == CLOUD_ACCESS_DISABLED || reason == "CLOUD_ACCESS_REVOKED"

    fun effectiveSecondary(
        cloud: ServerConfig?,
        manual: ServerConfig?,
        advertisedPublic: ServerConfig?,
    ): ServerConfig? {
        // Prefer Cloud, then the manual address, then the server-advertised public one.
        return cloud ?: manual ?: advertisedPublic
    }

    private fun JSONObject.stringOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
}
