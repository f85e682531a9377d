package com.taldeno.gameday.remote

import java.io.IOException

/**
 * Answers requests under `/api`: a [check] that can answer one on its own and the [handle] that builds the answers.
 *
 * `sub` is what follows `/api` (empty at the root), query the raw query string.
 */
interface LanHandler {
    /**
     * Answers this request alone, or null to let the stack keep going
     * @param [method] the request method
     * @param [sub] the path past /api
     * @return LanResponse or null
     */
    fun check(
        method: String,
        sub: String,
    ): LanResponse? = null

    /** @throws IOException when the answer can not be built. */
    @Throws(IOException::class)
    fun handle(
        method: String,
        sub: String,
        query: String,
        body: ByteArray?,
    ): LanResponse

    /**
     * Builds the answer for a request carrying its headers. The default is the bodied [handle]
     * @param [method] the request method
     * @param [sub] the path past /api
     * @param [query] the raw query string
     * @param [body] the raw request body
     * @param [headers] the request headers
     * @return LanResponse
     */
    @Throws(IOException::class)
    fun handle(
        method: String,
        sub: String,
        query: String,
        body: ByteArray?,
        headers: Map<String, String>,
    ): LanResponse = handle(method, sub, query, body)
}
