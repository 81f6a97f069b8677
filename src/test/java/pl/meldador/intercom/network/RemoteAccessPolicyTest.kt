/*
 * Exercises RemoteAccessPolicy, which parses a server's remote-access JSON into an Advert and
 * validates advertised URLs into ServerConfig endpoints. It also merges an Advert into the
 * Remembered cloud and public endpoints and picks the effective secondary. The fields below are
 * the Remembered state each apply case starts from, so an unchanged result equals remembered.
 */
package pl.meldador.intercom.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.meldador.intercom.model.EndpointKind.AJA_CLOUD
import pl.meldador.intercom.model.EndpointKind.MANUAL_PUBLIC
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.RemoteAccessPolicy.Advert
import pl.meldador.intercom.network.RemoteAccessPolicy.Remembered

@RunWith(RobolectricTestRunner::class)
class RemoteAccessPolicyTest {
    private val cloud = ServerConfig("old.cloud.example", 443, AJA_CLOUD)
    private val public = ServerConfig("old.public.example", 443, MANUAL_PUBLIC)
    private val remembered = Remembered(cloud, public)

    @Test
    fun parseReadsNestedFieldsAndTreatsBlankOrJsonNullAsAbsent() {
        // cloudStatus sits at the top level, the cloud URL under cloud.endpoint, and publicBase
        // and serverId under endpoints; the blank cloudReason and the JSON null serverId both
        // parse as absent, so the result equals an Advert built from the three present values.
        val json = """{"cloudStatus":"ACTIVE","cloudReason":" ","cloud":{"endpoint":"https://c"},"endpoints":{"publicBase":"https://p","serverId":null}}"""
        assertEquals(Advert("ACTIVE", "https://c", "https://p"), RemoteAccessPolicy.parse(JSONObject(json)))
        assertEquals("s1", RemoteAccessPolicy.parse(JSONObject("""{"endpoints":{"serverId":"s1"}}"""))?.serverId)
    }

    @Test
    fun endpointAcceptsOnlyHttpsOriginWithoutUserInfo() {
        // The input is trimmed, the path dropped and the port defaults to 443; the scheme matches
        // in any case, and an IPv6 host loses its brackets but keeps its explicit port.
        assertEquals(ServerConfig("c.example", 443, AJA_CLOUD), RemoteAccessPolicy.endpoint(" https://c.example/x ", AJA_CLOUD))
        assertEquals(ServerConfig("2001:db8::1", 8443, MANUAL_PUBLIC), RemoteAccessPolicy.endpoint("HTTPS://[2001:db8::1]:8443", MANUAL_PUBLIC))
        // Refused: blank, plain http, user info, no host, and a host containing a space.
        listOf(" ", "http://c.example", "https://u@c.example", "https:///x", "https://bad host")
            .forEach { assertNull(it, RemoteAccessPolicy.endpoint(it, AJA_CLOUD)) }
    }

    @Test
    fun applyDisabledDropsCloudActiveOrMissingTakesValidAdvertOtherKeeps() {
        val newCloud = ServerConfig("new.example", 443, AJA_CLOUD)
        // DISABLED drops the cloud endpoint and keeps the public one.
        assertEquals(Remembered(null, public), RemoteAccessPolicy.apply(remembered, Advert("DISABLED", "https://new.example", null)))
        // A null status takes both advertised URLs when they are valid.
        assertEquals(
            Remembered(newCloud, ServerConfig("pub2.example", 443, MANUAL_PUBLIC)),
            RemoteAccessPolicy.apply(remembered, Advert(null, "https://new.example", "https://pub2.example")),
        )
        // Under ACTIVE, http URLs fail validation, so nothing changes.
        assertEquals(remembered, RemoteAccessPolicy.apply(remembered, Advert("ACTIVE", "http://new.example", "http://pub2.example")))
        // PENDING leaves the remembered endpoints as they are.
        assertEquals(remembered, RemoteAccessPolicy.apply(remembered, Advert("PENDING", "https://new.example", null)))
    }

    @Test
    fun secondaryPrefersCloudThenManualThenAdvertisedAndOnlyLostCloudForgetsIt() {
        val manual = ServerConfig("manual.example", 443, MANUAL_PUBLIC)
        // The order of preference is cloud, then manual, then advertised public.
        assertEquals(cloud, RemoteAccessPolicy.effectiveSecondary(cloud, manual, public))
        assertEquals(manual, RemoteAccessPolicy.effectiveSecondary(null, manual, public))
        assertEquals(public, RemoteAccessPolicy.effectiveSecondary(null, null, public))
        // Only the two cloud-access reasons make logout forget the cloud endpoint;
        // USER_ALREADY_ONLINE keeps it.
        assertTrue(RemoteAccessPolicy.logoutForgetsCloud("CLOUD_ACCESS_DISABLED"))
        assertTrue(RemoteAccessPolicy.logoutForgetsCloud("CLOUD_ACCESS_REVOKED"))
        assertFalse(RemoteAccessPolicy.logoutForgetsCloud("USER_ALREADY_ONLINE"))
    }
}
