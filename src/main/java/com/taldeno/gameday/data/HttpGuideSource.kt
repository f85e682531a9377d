/*
 * Implements GuideSource over OkHttp: each fetch reads the current URL, adds the stored validators
 * as conditional headers, runs the call synchronously and wraps code, validators and body in a
 * GuideResponse whose close releases the whole response.
 */
package com.taldeno.gameday.data

import okhttp3.OkHttpClient

/** Fetches the guide file from [url] in one conditional GET. */
class HttpGuideSource(
    private val url: () -> String,
    private val http: OkHttpClient,
) : GuideSource {
    override fun fetch(etag: String?, modified: String?): GuideResponse {
        val builder = Http.request(url())
        if (etag != null) {
            builder.header("If-None-Match", etag)
        }
        if (modified != null) {
            builder.header("If-Modified-Since", modified)
        }

        val response = http.newCall(builder.build()).execute()
        return GuideResponse(
            code = response.code,
            etag = response.header("ETag"),
            modified = response.header("Last-Modified"),
            body = if (response.code == 200) {
                response.body?.byteStream()
            } else {
                // Any non-200 code leaves body null, yet close still releases the response.
                null
            },
            onClose = { response.close() },
        )
    }
}
