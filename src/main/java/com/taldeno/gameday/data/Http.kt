package com.taldeno.gameday.data

import androidx.media3.datasource.DefaultHttpDataSource
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * The outbound identity. [agent] starts as [PlayerIdentity.agent] of the default identity and is
 * used by [request] and [dataSource].
 *
 * Media3's [dataSource] owns no client, so the agent has to be set on the factory directly.
 */
object Http {
    /**
     * Volatile because playback and fetch threads read the agent that another thread may replace.
     */
    @Volatile
    var agent: String = PlayerIdentity.DEFAULT.agent

    /** Client for our own site. */
    val site: OkHttpClient by lazy {
        // This client is built on first use and shared. Its timeouts apply only to calls made
        // through it.
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build()
    }

    /**
     * Reads [agent] at call time, so a later change affects only requests built afterwards.
     */
    fun request(url: String): Request.Builder = request(url, agent)

    /** A request sent with the given user agent. */
    fun request(url: String, `as`: String): Request.Builder =
        Request.Builder().url(url).header("User-Agent", `as`)

    /**
     * A media3 source with our [agent], cross-protocol redirects, a 10 s connect timeout and
     * [readTimeoutMs]; non-empty [headers] are sent as default request properties.
     */
    fun dataSource(readTimeoutMs: Int, headers: Map<String, String> = emptyMap()):
            DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(agent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(readTimeoutMs)
            .apply {
                // An empty map is skipped, which leaves the factory's default request properties
                // alone.
                if (headers.isNotEmpty()) {
                    setDefaultRequestProperties(headers)
                }
            }

    /** The agent sent to our own site. */
    val siteAgent: String
        get() = "YagiTV/0.1.518 (Android TV)"

    /** A request to our own site, sent as [siteAgent]. */
    fun siteRequest(url: String): Request.Builder =
        Request.Builder().url(url).header("User-Agent", siteAgent)
}
