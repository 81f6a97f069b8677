/*
 * Resolves an organization code against a remote JSON directory. resolve performs a blocking
 * OkHttp GET on the IO dispatcher, returns null on 404 and throws IOException on other HTTP
 * failures. It then passes the body to parseEntry, which builds the OrgDirectoryEntry.
 */
package pl.meldador.intercom.network

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.model.EndpointKind

/** Czysty klient publicznego katalogu organizacji; nie używa sesji. */
class OrgDirectory(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build(),
    private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL,
) {
    /**
     * URL-encoding keeps the code inside a single path segment.
     */
    suspend fun resolve(code: String): OrgDirectoryEntry? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/v1/orgs/${URLEncoder.encode(code, "UTF-8")}")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .get().build()
        // use closes the response on every path, including the null return and the exception exit.
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return@use null
            if (!response.isSuccessful) throw IOException("Directory cloud: HTTP ${response.code}")
            // A missing body becomes an empty string, which JSONObject rejects with a
            // JSONException.
            parseEntry(JSONObject(response.body?.string().orEmpty()))
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://cloud-api.example"
        /** Setting that points the directory elsewhere, e.g. at a server on this machine. */
        const val BASE_URL_PROPERTY = "intercom.orgDirectoryUrl"

        fun parseEntry(json: JSONObject): OrgDirectoryEntry {
            val code = json.optString("code").trim()
            require(code.isNotEmpty()) { UiText.get(R.string.err_org_directory_entry) }
            // A missing products or AJA_INTERCOM object leaves url null before it reaches
            // RemoteAccessPolicy.endpoint.
            val url = json.optJSONObject("products")
                ?.optJSONObject("AJA_INTERCOM")
                ?.optString("url")
            // A blank displayName falls back to the code, so {"code":"acme"} displays as acme.
            val display = json.optString("displayName").trim().ifEmpty { code }
            return OrgDirectoryEntry(code, display, RemoteAccessPolicy.endpoint(url, EndpointKind.AJA_CLOUD))
        }
    }
}
