/*
 * Fetches one byte range of a URL over OkHttp and returns its status, bytes, total file size and
 * whether the server honored the range. Each read sends its own request, hands the caller a cancel
 * hook before blocking, reads no more than the requested length, and then cancels the call, closes
 * the response and evicts pooled connections.
 */
package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Http

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Byte ranges fetched over OkHttp, with requests built by [Http].
 */
class OkHttpRanges(
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build(),
) : RangeSource {

    override fun read(url: String, from: Long, length: Long, onOpen: (cancel: () -> Unit) -> Unit): RangeReply {
        // The Range end is inclusive, so from 100 with length 50 asks for bytes=100-149.
        val call = client.newCall(
            Http.request(url)
                .header("Range", "bytes=$from-${from + length - 1}")
                .header("Connection", "close")
                .build(),
        )
        // The cancel hook is passed before execute blocks, so another thread can abort a stalled
        // request.
        onOpen(call::cancel)
        var response: Response? = null
        try {
            val resp = call.execute()
            response = resp
            // A failed status returns only its code, with no bytes; the finally block still runs.
            if (!resp.isSuccessful) return RangeReply(resp.code)

            // Total from `Content-Range: bytes 0-0/1234567`. A 200 (range ignored)
            // falls back to the body's length, when the server gives one.
            val total = resp.header("Content-Range")?.substringAfterLast('/', "")?.toLongOrNull()
                ?: if (resp.code == 200) resp.body?.contentLength()?.takeIf { it >= 0 } else null

            // Read at most what was asked for; the connection is dropped afterwards.
            val out = ByteArrayOutputStream(minOf(length, (1 shl 20).toLong()).toInt())
            val stream = resp.body?.byteStream()
                ?: return RangeReply(resp.code, fileSize = total, ranged = resp.code == 206)
            val buf = ByteArray(16 * 1024)
            var left = length
            // The loop ends early at end of stream; a length of 40,000 reads 16,384, 16,384, then
            // 7,232.
            while (left > 0) {
                val n = stream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
            }
            return RangeReply(resp.code, out.toByteArray(), total, ranged = resp.code == 206)
        } finally {
            call.cancel()
            response?.let { runCatching { it.close() } }
            client.connectionPool.evictAll()
        }
    }
}
