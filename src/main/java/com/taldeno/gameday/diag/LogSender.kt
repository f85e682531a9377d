package com.taldeno.gameday.diag

import com.taldeno.gameday.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a gzipped log and returns the code the server answers with. The installId rides on a
 * header, not the body, so the body is sent exactly as given.
 */
object LogSender {

    const val ENDPOINT = "https://logs.example/api/logs"

    /** The header that carries the install id. */
    const val INSTALL_HEADER = "X-Yagi-Install"

    /** The code alphabet: five characters, anchored, so only a well-formed code is ever returned. */
    private val codePattern = Regex("^[2-9A-HJ-NP-Z]{5}$")

    /**
     * POST the [gzipped] body to [ENDPOINT]; returns the `code` on a 2xx, null on any failure
     * (off-network, 4xx, 5xx, unreadable answer). Never throws. [client] can be swapped out.
     */
    suspend fun send(
        gzipped: ByteArray,
        installId: String,
        client: OkHttpClient = Http.site,
    ): String? = withContext(Dispatchers.IO) {
        // Network, HTTP and JSON errors all land here, so callers see null instead of an
        // exception.
        runCatching {
            // The call blocks, which is why the whole send runs on the IO dispatcher.
            client.newCall(
                Http.siteRequest(ENDPOINT)
                    .header(INSTALL_HEADER, installId)
                    .post(gzipped.toRequestBody("application/gzip".toMediaType()))
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) null else parseCode(resp.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    /** `{"ok":true,"code":"XRTDF"}` → "XRTDF"; null if the shape or the alphabet is off. */
    fun parseCode(body: String): String? {
        // A body that is not JSON, not an object, or has a non-string code yields null here
        // instead of throwing.
        val code = runCatching {
            (Json.parseToJsonElement(body) as? JsonObject)?.get("code") as? JsonPrimitive
        }.getOrNull()?.takeIf { it.isString }?.content
        return code?.takeIf(codePattern::matches)
    }
}
