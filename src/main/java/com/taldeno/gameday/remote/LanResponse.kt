/*
 * Builds each HTTP response whole in memory: a status code, content type and body, plus an
 * optional Retry-After value and a callback to run after sending. `bytes()` turns these into the
 * status line, a fixed set of headers and the body as one array, ready to be written in a single
 * call. The companion factories `json`, `html` and `status` encode their text as UTF-8. `status`
 * wraps a short message chosen by the code in a small fixed HTML page.
 */
package com.taldeno.gameday.remote

import kotlin.text.Charsets.ISO_8859_1
import kotlin.text.Charsets.UTF_8

/**
 * One response, built whole; [after] runs once the response has been written.
 */
class LanResponse(
    val code: Int,
    val type: String,
    val body: ByteArray,
    val retryAfter: Int? = null,
    val after: (() -> Unit)? = null,
) {
    /** Status line, headers and body, as sent on the wire. */
    fun bytes(): ByteArray {
        val head = StringBuilder()
        // Codes missing from REASONS get the reason "Error", so a 500 is sent as "HTTP/1.1 500
        // Error".
        head.append("HTTP/1.1 $code ${REASONS[code] ?: "Error"}\r\n")
        head.append("Content-Type: $type\r\n")
        // The length counts encoded bytes, not characters, so a body "é" in UTF-8 gives
        // Content-Length: 2.
        head.append("Content-Length: ${body.size}\r\n")
        retryAfter?.let { head.append("Retry-After: $it\r\n") }
        head.append("Cache-Control: no-store\r\n")
        head.append("Referrer-Policy: no-referrer\r\n")
        head.append("X-Content-Type-Options: nosniff\r\n")
        head.append("Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; img-src data:; connect-src 'self'; form-action 'none'; frame-ancestors 'none'; base-uri 'none'\r\n")
        // The empty line ends the head, and Connection: close tells the client no second request
        // will be read on this socket.
        head.append("Connection: close\r\n\r\n")
        // The head is encoded as ISO-8859-1, one byte per character; the body bytes follow
        // unchanged.
        return head.toString().toByteArray(ISO_8859_1) + body
    }

    companion object {
        private val REASONS =
            mapOf(
                200 to "OK",
                400 to "Bad Request",
                403 to "Forbidden",
                404 to "Not Found",
                405 to "Method Not Allowed",
                409 to "Conflict",
                411 to "Length Required",
                413 to "Payload Too Large",
                415 to "Unsupported Media Type",
                429 to "Too Many Requests",
                503 to "Service Unavailable",
            )

        fun json(code: Int, text: String): LanResponse =
            LanResponse(code, "application/json; charset=utf-8", text.toByteArray(UTF_8))

        /**
         * This factory always uses status 200.
         */
        fun html(page: String): LanResponse =
            LanResponse(200, "text/html; charset=utf-8", page.toByteArray(UTF_8))

        /**
         * A small HTML page with fixed wording for [code].
         */
        fun status(code: Int, retryAfter: Int? = null): LanResponse {
            // Only 403, 413 and 429 have their own wording; every other code, such as 400 or 405,
            // shares the last message.
            val message =
                when (code) {
                    403 -> "This code has expired. Scan the code on your TV again."
                    413 -> "That's too long to send."
                    429 -> "Too many tries. Wait a minute, then try again."
                    else -> "Your TV couldn't read that. Scan the code on your TV again."
                }
            return LanResponse(
                code,
                "text/html; charset=utf-8",
                (
                    "<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\">" +
                        "<title>Yagi TV</title><body style=\"margin:0;padding:32px 20px;background:#0E0F11;color:#F2F3F5;font:17px/1.5 system-ui,sans-serif\">" +
                        "<p>$message</p></body>"
                ).toByteArray(UTF_8),
                retryAfter,
            )
        }
    }
}
