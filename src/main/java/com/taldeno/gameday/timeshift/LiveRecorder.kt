package com.taldeno.gameday.timeshift

import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.taldeno.gameday.data.ErrorBody
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.ProviderErrorBody
import com.taldeno.gameday.data.StreamGate
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * The thing that writes the ring: a single background thread that connects to the live stream and
 * copies it into [ring] as transport-stream bytes, and owns the reconnect rhythm. It watches the
 * packets as they pass for the facts the ring indexes - PES timestamps and keyframes - and whenever
 * the scanner reports a timestamp discontinuity it closes the ring segment and opens a new one.
 *
 * A failed connection lands in [events] and waits for [reconnect]; [stop] ends the thread, and a
 * full ring ends the session without further writes.
 */
class LiveRecorder(
    private val url: String,
    private val ring: Ring,
    private val events: Events,
    private val load: Long,
    /** Held for the whole of a session, from before the connect until the session ends. */
    private val gate: StreamGate = StreamGate.shared
) {

    interface Events {
        /** A connection is open and bytes are arriving; [firstByteMs] is how long that took. */
        fun onConnected(attempt: Int, firstByteMs: Long) {}

        /** A session ended with [error]: a disconnect, a failed connect, or the body ended. */
        fun onFailed(error: IOException, stalled: Boolean) {}

        /** The ring has no room left and recording has ended. */
        fun onFull() {}

        /** Writing moved into segment [seg]; [gapMs] is how long no bytes arrived before it. */
        fun onSegment(seg: Int, gapMs: Long, jump: Boolean) {}
    }

    /** Read buffer; a read's tail that is not a whole packet is carried over to the front. */
    private val buf = ByteArray(BUFFER)

    /** Start in [buf] of the run of packets not yet written to the ring; -1 when there is none. */
    private var batchFrom = -1

    /** Start in [buf] of the packet being scanned. */
    private var packetAt = 0

    private val thread = Thread(this::run, "YagiShiftRecorder")

    /** The recorder thread started before this one: see [start]. Read once and dropped. */
    private var previous: Thread? = null

    private val lock = Object()     // guards connectAt and the state changes around it

    /** Negative means no connect is scheduled; anything else is the uptime at which to connect. */
    private var connectAt = 0L

    @Volatile
    private var stopped = false
    private var lastError: IOException? = null

    /** Uptime of the last read that delivered bytes; 0 before any. */
    private var lastByteAt = 0L

    /** The in-flight connection, held so [stop] and [reconnect] can hang up the reads blocked inside it. */
    @Volatile
    private var conn: HttpURLConnection? = null

    /** Set by [reconnect] when it hangs a live connection up on purpose. */
    @Volatile
    private var hangingUpOnPurpose = false

    /** What the recorder is doing now. */
    @Volatile
    var state: RecorderState = RecorderState.CONNECTING
        private set

    /** Count of connection attempts. */
    @Volatile
    var attempts = 0
        private set

    /** Bytes handed to the ring. */
    @Volatile
    var bytes = 0L
        private set

    /** True once the recorder thread is no longer running. */
    val ended: Boolean
        get() = !thread.isAlive

    /** How long each write into the ring took. */
    val writes = WriteStats()

    class WriteStats {
        private val recent = LongArray(SIZE)
        private var n = 0
        private var max = 0L

        @Synchronized
        fun add(nanos: Long) {
            val us = nanos / 1_000
            // The ring buffer overwrites the oldest sample once [n] passes [SIZE], while [max]
            // keeps the worst since creation.
            recent[n % SIZE] = us
            n++
            if (us > max) max = us
        }

        /** Worst ever and p99 over the last [SIZE] writes, in ms, and how many writes there have been. */
        @Synchronized
        fun snapshot(): Triple<Double, Double, Int> {
            if (n == 0) return Triple(0.0, 0.0, 0)
            // Only the filled slots are sorted, so unwritten zeros do not pull the percentile down
            // before [SIZE] writes.
            val sorted = recent.copyOf(minOf(n, SIZE)).also { it.sort() }
            // For 4,096 samples the index is 4095 * 99 / 100 = 4053; with one sample it is 0.
            val p99 = sorted[((sorted.size - 1) * 99) / 100]
            return Triple(max / 1_000.0, p99 / 1_000.0, n)
        }

        companion object {
            const val SIZE = 4_096
        }
    }

    /** Start reading; returns at once. The new thread first waits for the previously started recorder to end. */
    fun start() {
        synchronized(Companion) {
            // Each recorder records the thread started before it under the companion's lock, so
            // two recorders started together still chain in order.
            previous = last
            last = thread
        }
        thread.start()
    }

    /**
     * Connect again after [delayMs]. A connection that is live or still connecting is hung up
     * first; otherwise the recorder just waits for the new time.
     */
    fun reconnect(delayMs: Long) {
        val hangUp = synchronized(lock) {
            // A recorder that was stopped or gave up stays down.
            if (stopped || state == RecorderState.GAVE_UP) return
            connectAt = SystemClock.uptimeMillis() + delayMs
            // A connecting state counts as live too, so a connect still in progress is hung up and
            // not left to finish.
            val live = state == RecorderState.STREAMING || state == RecorderState.CONNECTING
            if (live) {
                hangingUpOnPurpose = true
            } else {
                state = RecorderState.WAITING
            }
            (lock as java.lang.Object).notifyAll()
            live
        }
        if (hangUp) {
            val c = conn
            // The disconnect runs on its own thread so the caller does not block while a read is
            // pending inside the connection.
            if (c != null) Thread({ c.disconnect() }, "YagiShiftHangUp").start()
        }
    }

    /** Marks the ring dead with the last connection error. */
    fun giveUp() {
        state = RecorderState.GAVE_UP
        ring.markDead(lastError ?: IOException("live stream gave up"))
    }

    fun stop() {
        stopped = true
        state = RecorderState.STOPPED
        synchronized(lock) { (lock as java.lang.Object).notifyAll() }
        val c = conn
        if (c != null) Thread({ c.disconnect() }, "YagiShiftHangUp").start()   // unblocks the read
    }

    private fun run() {
        // Let the previous recorder finish hanging up before this one connects.
        previous?.let { dead ->
            try { dead.join(5_000) } catch (_: Throwable) {}
        }
        previous = null
        while (!stopped) {
            synchronized(lock) {
                while (!stopped) {
                    // With no connect scheduled the wait wakes every second to recheck; a
                    // scheduled time in the past gives a wait of zero or less and connects at
                    // once.
                    val wait = if (connectAt >= 0) connectAt - SystemClock.uptimeMillis()
                    else 1_000L
                    if (wait <= 0) break
                    (lock as java.lang.Object).wait(wait)
                }
                // Clearing the schedule means a later [reconnect] call is needed before another
                // connect after this session.
                connectAt = -1
            }
            if (stopped) break
            session()
        }
    }

    /** One connection: take the gate, connect, and copy packets into the ring until the session ends. */
    private fun session() {
        attempts++
        // A hang-up left over from an earlier session must not carry into this one.
        synchronized(lock) {
            hangingUpOnPurpose = false
            connectAt = -1L
            state = RecorderState.CONNECTING
        }
        val started = SystemClock.uptimeMillis()
        val scan = Scan()
        val scanner = TsScanner(scan)
        full = false
        var acquired = false
        // Whether bytes have arrived on this connection; decides if a failure was in the open or the read.
        var streaming = false
        try {
            gate.acquire(line, load) { stopped || hangingUpOnPurpose }
            acquired = true
            val connection = open()
            val input = connection.inputStream
            // The body's own words are checked before any of its bytes become a segment: a provider's
            // HTTP 200 whose body is a refusal is thrown as [ProviderErrorBody]. Bytes read for the
            // check stay at the front of [buf] and are handed on as the first read.
            var pending = lookAtStart(connection.contentType, input, buf)
            var fill = 0
            while (true) {
                if (stopped || hangingUpOnPurpose) {
                    if (stopped) {
                        ring.endConnection(SegmentEnd.STOPPED, null)
                    } else {
                        hungUp()
                    }
                    return
                }
                // The bytes kept back by the body check are used as the first read, so they are
                // counted and scanned once; later reads append after the carried-over tail at
                // [fill].
                val n = if (pending > 0) pending.also { pending = 0 } else input.read(buf, fill, buf.size - fill)
                if (n < 0) throw EOFException("the live stream ended")
                if (!streaming) {
                    streaming = true
                    state = RecorderState.STREAMING
                    val (seg, opened) = ring.beginConnection()
                    if (opened) {
                        // On the first connection [lastByteAt] is 0, so the gap is reported as 0
                        // rather than the whole uptime.
                        val goneCold = if (lastByteAt <= 0) 0L else SystemClock.uptimeMillis() - lastByteAt
                        events.onSegment(seg.id, goneCold, false)
                    }
                    events.onConnected(attempts, SystemClock.uptimeMillis() - started)
                }
                lastByteAt = SystemClock.uptimeMillis()
                val end = fill + n
                val done = packets(scanner, end)
                if (full) {
                    ring.endConnection(SegmentEnd.FULL, null)
                    state = RecorderState.FULL
                    events.onFull()
                    return
                }
                // The tail that was not whole packets waits at the front for the next read.
                fill = end - done
                System.arraycopy(buf, done, buf, 0, fill)
            }
        } catch (e: IOException) {
            // Losing the gate to another user ends this recorder for good, not just this session.
            if (e is StreamGate.Superseded) stop()
            if (stopped) {
                ring.endConnection(SegmentEnd.STOPPED, null)
            } else if (hangingUpOnPurpose) {
                // A deliberate hang-up is not a drop.
                hungUp()
            } else {
                val error = e as? HttpDataSource.HttpDataSourceException
                    ?: HttpDataSource.HttpDataSourceException.createForIOException(
                        e,
                        spec,
                        if (streaming) HttpDataSource.HttpDataSourceException.TYPE_READ
                        else HttpDataSource.HttpDataSourceException.TYPE_OPEN
                    )
                lastError = error
                ring.endConnection(SegmentEnd.FAILED, error)
                state = RecorderState.WAITING
                // A stall is a read timeout, either thrown directly or wrapped as the cause of a
                // data source exception.
                events.onFailed(error, e is SocketTimeoutException || e.cause is SocketTimeoutException)
            }
        } finally {
            // The connection is dropped and the gate released on every exit, including a return
            // from inside the loop.
            conn?.disconnect()
            conn = null
            if (acquired) gate.release(line)
        }
    }

    /** Ends a connection that [reconnect] hung up on purpose. */
    private fun hungUp() {
        hangingUpOnPurpose = false
        ring.endConnection(SegmentEnd.SPLIT, null)
        state = RecorderState.WAITING
    }

    /**
     * Scans and writes the whole packets in the first [fill] bytes of [buf], skipping bytes that are
     * not in sync. Returns where the unconsumed tail starts.
     */
    private fun packets(scanner: TsScanner, fill: Int): Int {
        // The check covers the whole fill at once, so a ring without room for the full read ends
        // the session before any packet of it is written.
        if (!ring.hasRoom(fill)) {
            full = true
            return 0
        }
        var p = 0
        batchFrom = -1
        while (p + PACKET <= fill) {
            val next = p + PACKET
            // A packet counts as in sync only when the byte a packet-length later is also a sync
            // byte, or the buffer ends there; a lone 0x47 inside payload would otherwise start a
            // false packet.
            if (buf[p] == 0x47.toByte() && (next >= fill || buf[next] == 0x47.toByte())) {
                if (batchFrom < 0) batchFrom = p
                packetAt = p
                // The ring offset of this packet is the ring head plus its distance from the start
                // of the unwritten batch, since the batch reaches the ring only at the next flush.
                scanner.packet(buf, p, ring.head + (p - batchFrom))
                // The scanner's callbacks can flush and find the ring full; returning here leaves
                // the rest unwritten.
                if (full) return p
                p = next
                continue
            }
            // Out of sync: write what came before and look for the next sync byte.
            flush(p)
            batchFrom = -1
            p++
        }
        flush(p)
        return p
    }

    /** The gate's handle on this recorder: taking the line back stops it. */
    private val line = StreamGate.Line { stop() }

    /** Set once the ring has no room left; the session then ends as full. */
    private var full = false

    /** Feeds what the scanner finds in the packets into the ring. */
    private inner class Scan : TsScanner.Listener {

        override fun onPes(offset: Long, pts: Long, index: Boolean) = ring.notePes(pts, index)

        override fun onKeyframe(offset: Long, pts: Long) { ring.addKey(offset, pts) }

        override fun onHeaders(packets: ByteArray) = ring.setHeader(packets)

        override fun onKeyMode(allowNonIdr: Boolean) = ring.setKeyMode(allowNonIdr)

        override fun onDiscontinuity(offset: Long, pts: Long, previous: Long) {
            // The packets before the break go into the segment they belong to.
            flush(packetAt)
            if (full) return
            val segment = ring.split(pts)
            events.onSegment(segment.id, 0L, true)
        }
    }

    /** Writes the batch from [batchFrom] up to [end] in [buf] into the ring, timing the write. */
    private fun flush(end: Int) {
        val from = batchFrom
        if (from < 0 || end <= from || full) return
        val n = end - from
        if (!ring.hasRoom(n)) {
            full = true
            return
        }
        writes.add(ring.append(buf, from, n))
        bytes += n
        batchFrom = end
    }

    /** Connect, following redirects by hand. */
    private fun open(): HttpURLConnection {
        var target = URL(url)
        var redirects = 0
        while (!stopped) {
            // The connection is published in [conn] before the stop check, so a stop either sees
            // it and hangs it up or this check sees the stop.
            val c = target.openConnection() as HttpURLConnection
            conn = c
            // A stop that came while opening would not see this connection to hang it up.
            if (stopped) throw InterruptedIOException("recorder stopped")
            c.connectTimeout = CONNECT_TIMEOUT_MS
            c.readTimeout = STALL_MS
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", Http.agent)
            // The body is read as raw bytes, so ask for it unencoded.
            c.setRequestProperty("Accept-Encoding", "identity")
            val code = try {
                c.responseCode
            } catch (e: IOException) {
                // A failed response read leaves the connection open, so it is closed here before
                // the error goes on.
                c.disconnect()
                throw e
            }
            // A redirect without a Location header, or past the redirect limit, falls through and
            // is judged by its status code.
            if (code in REDIRECTS && redirects < MAX_REDIRECTS) {
                val next = c.getHeaderField("Location")
                c.disconnect()
                if (next != null) {
                    redirects++
                    target = URL(target, next)
                    continue
                }
            }
            if (code in 200..299) return c
            val errorText = runCatching { c.responseMessage }.getOrNull()
            val errorHeaders = runCatching { c.headerFields }.getOrElse { emptyMap() }
            c.disconnect()
            throw HttpDataSource.InvalidResponseCodeException(code, errorText, null, errorHeaders, spec, ByteArray(0))
        }
        throw InterruptedIOException("recorder stopped")
    }

    /** Lazy because only a session that failed needs it. */
    private val spec: DataSpec by lazy { DataSpec(Uri.parse(url)) }

    companion object {
        const val BUFFER = 65_536
        const val CONNECT_TIMEOUT_MS = 10_000
        const val MAX_REDIRECTS = 20
        const val PACKET = 188

        /** A socket that stays quiet this long is treated as dead. */
        const val STALL_MS = 8_000

        private val REDIRECTS = setOf(300, 301, 302, 303, 307, 308)

        /** The recorder thread started most recently. */
        private var last: Thread? = null

        /**
         * Reads up to [VERDICT] bytes of the body into [buf] when its content type is worth a look, and
         * throws [ProviderErrorBody] if they are a refusal. Returns how many bytes were read.
         */
        internal fun lookAtStart(contentType: String?, input: InputStream, buf: ByteArray): Int {
            if (!ErrorBody.worthALook(contentType, 0L)) return 0
            var filled = 0
            var ended = false
            reading@ while (filled < VERDICT) {
                val read = input.read(buf, filled, VERDICT - filled)
                if (read < 0) {
                    ended = true
                    break
                }
                val end = filled + read
                while (filled < end) {
                    // A binary byte means media, not words: stop reading.
                    if (ErrorBody.binary(buf[filled])) {
                        // Once a binary byte appears the read is treated as media; all bytes read
                        // so far still count and are handed on.
                        filled = end
                        break@reading
                    }
                    filled++
                }
            }
            // [ended] tells the judge whether the whole body fit within the bytes read.
            val answer = ErrorBody.judge(contentType, buf, filled, ended)
            if (answer != null) throw ProviderErrorBody(answer.said)
            return filled
        }
    }
}

/** How much of the body is read before judging it. */
private const val VERDICT = 1024
