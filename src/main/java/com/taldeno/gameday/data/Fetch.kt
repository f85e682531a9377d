package com.taldeno.gameday.data

import java.io.IOException

/** A streamed response body with read, close, and cancel. */
interface Fetch {
    /**
     * Returns the count of bytes read into buf.
     */
    @Throws(IOException::class)
    fun read(buf: ByteArray): Int
    fun cancel()
    fun close()
    /** Total length in bytes. */
    val total: Long
    /** The start byte a served Content-Range reports, null when there is none. */
    val rangeStart: Long?
    val acceptRanges: Boolean
    /**
     * Null when the response carries no ETag.
     */
    val etag: String?
    /** HTTP status code. */
    val code: Int
}
