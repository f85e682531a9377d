package com.taldeno.gameday.remote

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets.ISO_8859_1

/**
 * A deliberately tiny HTTP/1.1 subset — one request per connection, sized requests, and read deadlines
 * per request — with no framework involved.
 *
 * Two [RateLimiter]s: [members] is charged for every request that carries the token, and [strangers]
 * for every request that doesn't, including malformed and oversized heads.
 */
class LanHttp(
    private val threadName: String,
    private val prefix: String,
    private val token: String,
    private val members: RateLimiter,
    private val strangers: RateLimiter,
    private val clock: () -> Long,
    private val handler: LanHandler,
    workers: Int = 4,
    queue: Int = 8,
    private val maxBody: (path: String, headers: Map<String, String>) -> Int = { _, _ -> MAX_BODY },
) {
    @Volatile
    private var socket: ServerSocket? = null

    private val stopped = AtomicBoolean(false)

    // The queue is bounded: once it is full, the accept loop closes the connection instead.
    private val pool =
        ThreadPoolExecutor(
            workers,
            workers,
            10,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(queue),
        ) { runnable -> Thread(runnable, threadName).apply { isDaemon = true } }

    val port: Int get() = socket?.localPort ?: -1
    val isRunning: Boolean get() = socket?.let { !it.isClosed && !stopped.get() } ?: false

    @Synchronized
    fun start(address: InetAddress): Int {
        // A stopped server cannot be restarted; create a new instance instead.
        check(socket == null && !stopped.get()) { "start once" }
        val created = ServerSocket()
        // Port 0 lets the system pick a free port; the chosen one is returned and exposed through
        // port.
        created.bind(InetSocketAddress(address, 0), BACKLOG)
        socket = created
        Thread({ acceptLoop(created) }, "${threadName}Accept").apply { isDaemon = true }.start()
        return created.localPort
    }

    fun stop() {
        // Only the first call acts; closing the socket makes accept throw SocketException, which
        // ends the loop.
        if (!stopped.compareAndSet(false, true)) return
        runCatching { socket?.close() }
        pool.shutdownNow()
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!stopped.get()) {
            val client = try {
                server.accept()
            } catch (_: SocketException) {
                // Socket closed, by stop or otherwise, so the loop ends for good.
                return
            } catch (_: Exception) {
                // Other accept failures are treated as passing, and the loop retries.
                continue
            }
            try {
                pool.execute { client.use { serve(it) } }
            } catch (_: RejectedExecutionException) {
                // Queue full: shed the connection, do not queue without bound.
                runCatching { client.close() }
            }
        }
    }

    private fun serve(client: Socket) {
        client.soTimeout = READ_TIMEOUT_MS
        // One slot so the upload callback can push the deadline out after the head is read; 10 s
        // for the head and a small body, 120 s once a long body is accepted.
        val deadline = longArrayOf(System.nanoTime() + REQUEST_DEADLINE_MS * 1_000_000)
        // `soTimeout` bounds only one read, and a peer that drips a byte or two per read never trips it.
        val truckPacedInput =
            object : FilterInputStream(client.getInputStream()) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // Checked before every read, so a slow drip fails within one read of the
                    // deadline and serve answers 400.
                    if (System.nanoTime() > deadline[0]) throw SocketTimeoutException()
                    return super.read(b, off, len)
                }
            }
        val response = runCatching {
            respond(truckPacedInput) { deadline[0] = System.nanoTime() + UPLOAD_DEADLINE_MS * 1_000_000 }
        }.getOrElse { LanResponse.status(400) }
        // Closing with unread data pending can reset the connection before the client reads the
        // response, so half-close and drain briefly instead.
        runCatching {
            val output: OutputStream = client.getOutputStream()
            output.write(response.bytes())
            output.flush()
            client.shutdownOutput()
            // Bounded by bytes and by time.
            client.soTimeout = DRAIN_TIMEOUT_MS
            val buffer = ByteArray(1024)
            val input = client.getInputStream()
            var remaining = MAX_DRAIN
            while (remaining > 0) {
                // Reads until EOF, 16 KiB or a 300 ms quiet gap, whichever comes first; a timeout
                // throws and is swallowed.
                val read = input.read(buffer)
                if (read < 0) break
                remaining -= read
            }
        }
        // After the response is on the wire.
        response.after?.invoke()
    }

    internal fun respond(input: InputStream, longBody: () -> Unit = {}): LanResponse {
        // A head over MAX_HEAD, or one cut short by EOF (which throws and becomes 400), is charged
        // to strangers; when that limiter refuses, the reply is 429 instead of 413.
        val head = readHead(input) ?: return limited(strangers) ?: LanResponse.status(413)
        val lines = head.text.split("\r\n")
        val requestLine = lines.first().split(' ')
        if (requestLine.size != 3 || !requestLine[2].startsWith("HTTP/1.")) {
            return limited(strangers) ?: LanResponse.status(400)
        }
        val method = requestLine[0]
        val (rawPath, query) = requestLine[1].let { it.substringBefore('?') to it.substringAfter('?', "") }
        // A wrong token never reaches a handler and never reflects the supplied token anywhere.
        val path = rawPath.subPath() ?: return limited(strangers) ?: LanResponse.status(403)
        // Only reached with a valid token, so a flood of bad paths cannot use up the members
        // budget.
        limited(members)?.let {
            return it
        }
        // Checked before any body is read.
        handler.check(method, path)?.let {
            return it
        }
        return when (method) {
            "GET" -> {
                handler.handle(method, path, query, null)
            }
            "POST" -> {
                val headers = lines.drop(1).mapNotNull { line ->
                    val at = line.indexOf(':')
                    // Header names are lowercased and later duplicates overwrite earlier ones in
                    // the map; a line with no colon, or one starting with a colon, is dropped.
                    if (at <= 0) null else line.substring(0, at).trim().lowercase(Locale.ROOT) to line.substring(at + 1).trim()
                }.toMap()
                // Chunked bodies are not supported, so any Transfer-Encoding is refused rather
                // than guessed at.
                if (headers["transfer-encoding"] != null) return LanResponse.status(411)
                val length = headers["content-length"]?.toIntOrNull() ?: return LanResponse.status(411)
                if (length < 0) return LanResponse.status(400)
                // The route cap is consulted before a byte is buffered, and is never below MAX_BODY.
                if (length > maxBody(path, headers).coerceAtLeast(MAX_BODY)) return LanResponse.status(413)
                // Bodies above MAX_BODY but within the route cap switch to the upload deadline
                // before reading starts.
                if (length > MAX_BODY) longBody()
                // Bytes already read past the head count towards the body; more of them than
                // Content-Length means a second request was sent, which is refused.
                val body = readBody(input, head.extra, length) ?: return LanResponse.status(400)
                handler.handle(method, path, query, body, headers)
            }
            else -> LanResponse.status(405)
        }
    }

    private fun limited(limiter: RateLimiter): LanResponse? {
        val now = clock()
        return if (limiter.allow(now)) null else LanResponse.status(429, limiter.retryAfterSeconds(now))
    }

    /** The token segment after [prefix] must match exactly; returns the rest of the path. */
    private fun String.subPath(): String? {
        if (!startsWith(prefix)) return null
        val rest = substring(prefix.length)
        val segment = rest.substringBefore('/')
        // A character-wise compare would leak the token one byte at a time to anyone who can time it.
        if (!MessageDigest.isEqual(segment.toByteArray(), token.toByteArray())) return null
        // Keeps the leading slash, so "prefix/tok/x" yields "/x" and "prefix/tok" yields "".
        return rest.substring(segment.length)
    }

    private fun readHead(stream: InputStream): Head? {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        while (true) {
            val read = stream.read(chunk)
            if (read < 0) throw EOFException()
            buffer.write(chunk, 0, read)
            // Rescans the whole buffer each chunk; cheap because the buffer is capped just past
            // MAX_HEAD plus one chunk.
            val bytes = buffer.toByteArray()
            val end = indexOfBlankLine(bytes)
            if (end >= 0) {
                // A blank line found past MAX_HEAD still rejects, since the loop's size check lets
                // the buffer overrun by up to one chunk.
                return if (end > MAX_HEAD) null else Head(String(bytes, 0, end, ISO_8859_1), bytes.copyOfRange(end + 4, bytes.size))
            }
            if (buffer.size() > MAX_HEAD) return null
        }
    }

    private fun readBody(stream: InputStream, extra: ByteArray, length: Int): ByteArray? {
        if (extra.size > length) return null
        val body = ByteArray(length)
        extra.copyInto(body)
        var filled = extra.size
        while (filled < length) {
            val read = stream.read(body, filled, length - filled)
            if (read < 0) return null
            filled += read
        }
        return body
    }

    private fun indexOfBlankLine(b: ByteArray): Int {
        val last = b.size - 4
        var i = 0
        while (i <= last) {
            if (b[i] == CR && b[i + 1] == LF && b[i + 2] == CR && b[i + 3] == LF) return i
            i++
        }
        return -1
    }

    private class Head(val text: String, val extra: ByteArray)

    companion object {
        const val MAX_BODY = 4096
        const val MAX_HEAD = 4096
        private const val MAX_DRAIN = 16 * 1024
        private const val DRAIN_TIMEOUT_MS = 300
        private const val READ_TIMEOUT_MS = 5_000
        private const val REQUEST_DEADLINE_MS = 10_000L
        private const val UPLOAD_DEADLINE_MS = 120_000L
        private const val CR: Byte = 13
        private const val LF: Byte = 10

        private const val BACKLOG = 16

        const val TOKEN_LENGTH = 26

        /** Lowercase letters and digits, without the easily confused `l`, `o`, `0` and `1`. */
        private const val ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"

        /**
         * 26 draws from 32 symbols give 130 bits; nextInt(32) is uniform, so no symbol is
         * favoured.
         */
        fun newToken(random: SecureRandom): String =
            buildString {
                repeat(TOKEN_LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
            }
    }
}
