package com.taldeno.gameday.ui

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.text.SubtitleParser
import com.taldeno.gameday.catchup.TimeshiftRedirects
import com.taldeno.gameday.data.ErrorBodyCheck
import com.taldeno.gameday.data.ProviderLoadPolicy
import com.taldeno.gameday.data.StreamGate
import com.taldeno.gameday.tracks.TsCaptions
import kotlinx.coroutines.delay
import java.io.InterruptedIOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A [DataSource.Factory] whose connections all take their turn at a [StreamGate].
 *
 * Every source made here belongs to a numbered load and acquires the gate before it connects.
 * Starting a new load ([begin]) hangs up the connections still open, including ones still waiting
 * or connecting, so the next load does not ride alongside an old socket.
 */
class OneConnection(
    private val gate: StreamGate,
    private val upstream: DataSource.Factory,
) : DataSource.Factory {
    /**
     * Without a gate, every instance queues on the one shared gate, and the upstream is wrapped in
     * ErrorBodyCheck before any source is made.
     */
    constructor(upstream: DataSource.Factory) : this(StreamGate.shared, ErrorBodyCheck(upstream))

    /** Every connection now open, waiting or connecting through here. */
    private val open: MutableSet<Source> = Collections.newSetFromMap(ConcurrentHashMap())
    private val read = AtomicLong()
    private val redirects = ConcurrentHashMap<Uri, Uri>()

    /** One raw stream on the gate's current load. */
    override fun createDataSource(): DataSource = Source(upstream.createDataSource(), gate.currentLoad)

    /** Starts a new load on the gate and hangs up every connection still open; returns the new load. */
    fun begin(): Long {
        // The new load is taken before hanging up, so a source that acquires after this point
        // cannot belong to the load being torn down.
        val load = gate.newLoad()
        hangUp()
        return load
    }

    /** A factory whose sources all belong to [load]. */
    fun forLoad(load: Long): DataSource.Factory = DataSource.Factory { Source(upstream.createDataSource(), load) }

    /** A player media source for [item] on [load]: redirect-aware, with the provider's load error policy. */
    fun mediaSource(
        context: Context,
        load: Long,
        item: MediaItem,
        subtitles: SubtitleParser.Factory? = null,
    ): MediaSource {
        // Sources come from forLoad(load), not the gate's current load, so this media source stays
        // on the load it was built for even after a later begin().
        val factory =
            DefaultMediaSourceFactory(context, TsCaptions.extractors())
                .setDataSourceFactory(TimeshiftRedirects(forLoad(load), redirects))
                .setLoadErrorHandlingPolicy(ProviderLoadPolicy)
        if (subtitles != null) factory.setSubtitleParserFactory(subtitles)
        return factory.createMediaSource(item)
    }

    val openCount: Int get() = open.size

    val bytesRead: Long get() = read.get()

    /** Hang up every open connection now, without waiting. */
    fun hangUp() {
        // A snapshot, since each hang-up can remove its connection from the set while the loop
        // runs.
        for (conn in open.toList()) conn.hangUp()
    }

    /** Waits up to [maxMs] for every open connection to close, checking every 20 ms. */
    suspend fun awaitClosed(maxMs: Long = 2_000) {
        var waited = 0L
        // Returns after maxMs even with connections still open; the caller cannot tell a timeout
        // from success. With the default 2000 that is 100 polls of 20 ms.
        while (open.isNotEmpty() && waited < maxMs) {
            delay(20)
            waited += 20
        }
    }

    /** Every state a connection passes through. */
    private enum class Phase { IDLE, WAITING, CONNECTING, OPEN, CLOSING }

    /**
     * One connection of [load]. `hungUp` records that it was asked to hang up while waiting or
     * connecting; [open] checks it and refuses to go on.
     */
    private inner class Source(
        private val inner: DataSource,
        private val load: Long,
    ) : DataSource,
        StreamGate.Line {
        private val lock = Any()
        private var phase = Phase.IDLE
        private var hungUp = false
        private fun cancelled() = synchronized(lock) { hungUp }

        /** Open: closes on a new thread so a blocked read returns. Waiting or connecting: only sets the flag that [open] checks. */
        override fun hangUp() {
            // Only the OPEN case closes inner; WAITING and CONNECTING leave the socket to open(),
            // which sees the flag and closes it itself.
            val close =
                synchronized(lock) {
                    when (phase) {
                        Phase.OPEN -> {
                            hungUp = true
                            phase = Phase.CLOSING
                            true
                        }

                        Phase.WAITING, Phase.CONNECTING -> {
                            hungUp = true
                            false
                        }

                        Phase.IDLE, Phase.CLOSING -> {
                            false
                        }
                    }
                }
            if (!close) return
            // Off the lock and off the calling thread, so hangUp does not block on a read in
            // progress or on a slow close.
            Thread({
                runCatching { inner.close() }
                finish()
            }, "YagiHangUp").start()
        }

        override fun open(dataSpec: DataSpec): Long {
            // Fresh per open: a source could be re-opened after it was closed, and a flag already set would refuse every byte forever.
            synchronized(lock) {
                hungUp = false
                phase = Phase.WAITING
            }
            // Added before the gate wait so begin() can reach a connection that is still queued.
            open.add(this)
            try {
                // cancelled lets the gate stop waiting once hangUp has set the flag.
                gate.acquire(this, load, ::cancelled)
            } catch (e: Throwable) {
                // On a failed acquire the gate is never released here; the source goes back to
                // IDLE and leaves the set.
                synchronized(lock) { phase = Phase.IDLE }
                open.remove(this)
                throw e
            }
            // Checked under the lock, so a hangUp either lands before this and stops the connect,
            // or after it and sees CONNECTING.
            val go = synchronized(lock) { if (hungUp) false else { phase = Phase.CONNECTING; true } }
            if (!go) {
                finish()
                throw InterruptedIOException("hung up before it connected")
            }
            val n =
                try {
                    inner.open(dataSpec)
                } catch (e: Throwable) {
                    // Closed even though open failed, so a partly opened upstream does not keep
                    // its socket.
                    runCatching { inner.close() }
                    finish()
                    throw e
                }
            // A hangUp that came during inner.open only set the flag, so the new socket is closed
            // here instead.
            if (synchronized(lock) { if (hungUp) true else { phase = Phase.OPEN; false } }) {
                runCatching { inner.close() }
                finish()
                throw InterruptedIOException("hung up while connecting")
            }
            return n
        }

        /** Reads through and counts every byte read into [bytesRead]. */
        override fun read(
            buffer: ByteArray,
            offset: Int,
            length: Int,
        ): Int {
            val n = inner.read(buffer, offset, length)
            // End of input (-1) and zero-length reads add nothing.
            if (n > 0) read.addAndGet(n.toLong())
            return n
        }

        override fun getUri(): Uri? = inner.uri

        override fun getResponseHeaders(): Map<String, List<String>> = inner.responseHeaders

        override fun close() {
            // Only an OPEN source closes; a second close, or one racing a hang-up that already
            // moved it to CLOSING, returns at once, so finish runs just once per open.
            val go = synchronized(lock) { if (phase == Phase.OPEN) { phase = Phase.CLOSING; true } else false }
            if (!go) return
            try {
                inner.close()
            } finally {
                finish()
            }
        }

        private fun finish() {
            // IDLE again so the same source can be opened once more.
            synchronized(lock) { phase = Phase.IDLE }
            gate.release(this)
            open.remove(this)
        }

        override fun addTransferListener(transferListener: TransferListener) = inner.addTransferListener(transferListener)
    }
}
