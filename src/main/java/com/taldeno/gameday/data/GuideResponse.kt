package com.taldeno.gameday.data

import java.io.Closeable
import java.io.InputStream

/**
 * One response to a guide fetch. The body is the caller's to read.
 *
 * Always [close] it.
 */
class GuideResponse(
    val code: Int,

    val etag: String? = null,

    val modified: String? = null,

    val body: InputStream? = null,

    /**
     * Shift in seconds for the stamps in [body]; 0 by default.
     */
    val shiftSeconds: Long = 0,
    private val onClose: () -> Unit = { body?.close() },
) : Closeable {
    // By default only the body is closed. HttpGuideSource passes the whole response so the
    // connection is released even when there is no body.
    override fun close() = onClose()
}
