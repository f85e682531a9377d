package com.taldeno.gameday.timeshift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.taldeno.gameday.diag.YagiLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * The time-shift buffer, beside the existing player: the recorder, the playlist, the clocks,
 * and the state the live TV panel reads.
 *
 * While a buffer is active, this class owns the player's playlist: it adds a MediaItem when
 * the recorder opens a new segment, and removes one when the ring has overwritten it.
 *
 * Everything per-channel is created in start() and thrown away in stop(): the ring file and
 * its directory, the recorder, the data sources, the commit timer.
 */
class LiveShift(context: Context, private val player: ExoPlayer) {
    private val root = File(context.cacheDir, "timeshift")

    private var recorder: LiveRecorder? = null
    private var ring: Ring? = null
    private var sources: ProgressiveMediaSource.Factory? = null
    private var onFailed: ((IOException, Boolean) -> Unit)? = null
    private var onReconnected: (() -> Unit)? = null
    private var label = ""
    private var channelId = 0L
    private var mode = "buffer"

    /** One ring per channel, named by when it was opened: a stale reader must never see a new
     * channel's bytes. */
    private var session = 0L
    private var dir: File? = null

    /** Threads deleting the directories of earlier sessions, so no caller blocks on a large delete. */
    private val cleanups = ArrayList<Thread>()
    private var hangingUp: LiveRecorder? = null

    var active by mutableStateOf(false)
        private set
    var paused by mutableStateOf(false)
        private set

    /** The buffer reached its ceiling: live was closed so to free the single connection. */
    var full by mutableStateOf(false)
        private set

    /** The segment move being confirmed, in behind-live, so the panel can say where it is going. */
    var goingTo by mutableStateOf<Long?>(null)
        private set

    var behindMs by mutableLongStateOf(0L)
        private set
    var oldestMs by mutableLongStateOf(0L)
        private set
    var segments by mutableIntStateOf(0)
        private set
    var gapsMs by mutableStateOf<List<Long>>(emptyList())
        private set

    /** False when the bitrate is too high to back 5 min of rewind with this ring. */
    var rewind by mutableStateOf(true)
        private set

    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            tick()
            // Reposting stops once active turns false. stop() also removes any pending tick.
            if (active) main.postDelayed(this, TICK_MS)
        }
    }
    private val commit = Runnable { commit() }
    private var loadAt = 0L
    private var readyLogged = false
    private var frameLogged = false
    private var seekAt = 0L
    private var seekAsked = 0L

    private var lastStats = 0L
    private var pausedAt = 0L

    private var localFixAt = 0L
    private var localFixSegments = 0
    private var skipToNext = false

    companion object {
        const val TAG = "YagiShift"
        const val STATS_MS = 30_000L
        const val TICK_MS = 500L
        const val LOCAL_FIX_MS = 30_000L

        /** How far behind the head a return to live lands: 3 s. */
        val LIVE_LAG_PTS = RingMath.msToPts(3_000)

        /**
         * The last measured rate, overall and per channel. Written only when a buffer really
         * ran, on stop. In memory, not on disk: it dies with the process.
         */
        const val MB = 1024 * 1024L

        @Volatile
        var lastBytesPerSecond: Long? = null
            private set
        private val rates = HashMap<Long, Long>()

        fun log(s: String) {
            YagiLog.i(TAG, s)
        }

        /** Small buffers on purpose: the ring is the buffer, ExoPlayer holds seconds not minutes. */
        fun loadControl(): LoadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 15_000, 2_500, 5_000)
            .build()
    }

    /** Load errors are never retried by the player: retries belong to the recorder. */
    private object NoRetry : DefaultLoadErrorHandlingPolicy() {
        /**
         * C.TIME_UNSET tells the player not to retry a failed load; the recorder's reconnects do
         * the retrying instead.
         */
        override fun getRetryDelayMsFor(
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
        ): Long = C.TIME_UNSET
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state != Player.STATE_READY) return
            val now = SystemClock.uptimeMillis()
            if (!readyLogged && loadAt > 0) {
                readyLogged = true
                log("READY ${now - loadAt} ms  $mode  $label")
            }
            if (seekAt > 0 && active) {
                log("SEEK READY ${now - seekAt} ms  landed ${ShiftPolicy.clock(behindNow())} behind live (asked ${ShiftPolicy.clock(seekAsked)})")
                seekAt = 0
            }
        }

        override fun onRenderedFirstFrame() {
            if (frameLogged || loadAt <= 0) return
            frameLogged = true
            log("FIRST FRAME ${SystemClock.uptimeMillis() - loadAt} ms  $mode  $label")
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (!active || mediaItem == null) return
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                log("CROSSED into segment ${mediaItem.mediaId}  ${ShiftPolicy.clock(behindNow())} behind live")
            }
        }
    }

    init {
        // Whatever a previous run left can never be the current session: it is swept here.
        root.listFiles()?.toList()?.takeIf { it.isNotEmpty() }?.let(::clean)
        player.addListener(listener)
    }

    /**
     * Hands [files] to a cleanup thread and returns. Every deletion in this class goes through
     * here, so no calling thread waits on a delete.
     */
    private fun clean(files: List<File>) {
        // Finished threads are pruned so the list holds only cleanups that may still be running.
        cleanups.removeAll { !it.isAlive }
        cleanups += Thread({ files.forEach { it.deleteRecursively() } }, "YagiShiftCleanup").apply { start() }
    }

    /**
     * The size a new ring is allowed to hold. Waits, bounded at 2 s, for a cleanup still
     * returning space, so the free-space reading counts the deleted space.
     */
    suspend fun maxBytes(): Long {
        var waited = 0
        // Polls every 20 ms and gives up after 100 polls, 2 s in all. With cleanups still running,
        // the free-space reading may then undercount.
        while (cleanups.any { it.isAlive } && waited < 2_000) {
            delay(20); waited += 20
        }
        return BufferBudget.maxBytes(Disk.freeBytes(root))
    }

    /** The measured rate for a channel opened earlier in this process, if known. */
    fun knownRate(channel: Long): Long? = rates[channel]

    /**
     * Starts the buffer. Returns false (with a log line) when no room can be made: the caller
     * then runs today's plain path.
     */
    fun start(
        url: String,
        label: String,
        channel: Long,
        maxBytes: Long,
        load: Long,
        onFailed: (IOException, Boolean) -> Unit,
        onReconnected: () -> Unit,
    ): Boolean {
        // stop() runs first so the previous ring, recorder and callbacks are torn down before the
        // new ones are made. The old ring's pending posts are then filtered out in post().
        stop()
        // The wall clock names the session directory and goes into every data URI. A new start
        // therefore gets a fresh directory, distinct from any stale reader's session.
        session = System.currentTimeMillis()
        val dir = File(root, session.toString()).also(File::mkdirs)
        val ring = try {
            Ring(File(dir, "ring.ts"), BufferBudget.startBytes(maxBytes), maxBytes, Disk.fallocate)
        } catch (e: IOException) {
            // Partial files created before the failure are removed.
            log("NO ROOM for the buffer (${e.message}): today's path  $label")
            // Only the directory of this failed attempt is cleaned. stop() has already reset dir
            // to null, so nothing else points at it.
            clean(listOf(dir))
            return false
        }
        this.dir = dir
        this.ring = ring
        sources = ProgressiveMediaSource.Factory(RingDataSource.Factory(ring), ShiftExtractor.Factory(ring))
            .setLoadErrorHandlingPolicy(NoRetry)
        this.onFailed = onFailed
        this.onReconnected = onReconnected
        this.label = label
        channelId = channel
        mode = "buffer"
        loadAt = SystemClock.uptimeMillis()
        readyLogged = false
        frameLogged = false
        lastStats = loadAt
        active = true
        segments = 1
        paused = false
        full = false
        rewind = true
        behindMs = 0
        oldestMs = 0
        gapsMs = emptyList()
        skipToNext = false
        localFixAt = 0
        log("LOAD buffer ${ring.capacity / MB} MB (up to ${maxBytes / MB} MB)  $label")

        recorder = LiveRecorder(url, ring, events(ring), load).also { it.start() }
        // The player is given segment 0 right after the recorder starts. Later segments are
        // appended in onSegment, so the item index and the segment number only match until the
        // first eviction; lookups go through itemIndexOf.
        player.setMediaSource(source(0))
        // Marked only after the source is set, so goLive never picks a segment the player has no
        // item for.
        ring.markInPlaylist(0)
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
        return true
    }

    /** A non-buffer load replaced the source: the buffer's items are gone, the recorder must stop. */
    fun notePlainLoad(label: String, live: Boolean) {
        stop()
        if (!live) return
        this.label = label
        mode = "plain"
        loadAt = SystemClock.uptimeMillis()
        readyLogged = false
        frameLogged = false
        log("LOAD plain  $label")
    }

    /** Ends the buffer. */
    fun stop() {
        main.removeCallbacks(tick)
        main.removeCallbacks(commit)
        ring?.let { r ->
            // Remembered only when this session measured a rate.
            if (r.bytesPerSecond > 0) {
                rates[channelId] = r.bytesPerSecond
                lastBytesPerSecond = r.bytesPerSecond
            }
            log("STOP  ${ShiftPolicy.clock(r.oldestBehindMs())} kept  $label")
        }
        recorder?.let {
            it.stop()
            // The stopped recorder is kept so awaitHangUp can wait for it to end. A second stop()
            // with no recorder leaves this reference as it was.
            hangingUp = it
        }
        recorder = null
        ring?.close()
        ring = null
        sources = null
        dir?.let { clean(listOf(it)) }
        dir = null
        active = false
        full = false
        paused = false
        // Reset here because press() only keeps an offset. A stale offset would otherwise apply to
        // the next channel's ring.
        cursor = LocalCursor()
        goingTo = null
        behindMs = 0
        oldestMs = 0
        gapsMs = emptyList()
        skipToNext = false
        localFixAt = 0
        seekAt = 0
        loadAt = 0
    }

    /** Waits, up to 2 s, for the recorder the last stop() hung up on to end. */
    suspend fun awaitHangUp() {
        val recorder = hangingUp ?: return
        var waited = 0
        // Same bound as maxBytes: 100 polls of 20 ms. hangingUp is cleared even if the recorder
        // has not ended by then.
        while (!recorder.ended && waited < 2_000) { delay(20); waited += 20 }
        hangingUp = null
    }

    fun release() {
        stop()
        player.removeListener(listener)
    }

    val recorderState: RecorderState? get() = recorder?.state
    val recordedBytes: Long get() = recorder?.bytes ?: 0
    val everStreamed: Boolean get() = (recorder?.bytes ?: 0) > 0

    /** True when a segment has opened that the player is not yet on: the cue to offer Live. */
    fun hasNewerSegment(): Boolean =
        active && player.currentMediaItemIndex < player.mediaItemCount - 1

    /** Asks the recorder to reconnect after [waitMs]. */
    fun reconnect(waitMs: Long) {
        log("RECORDER reconnecting in $waitMs ms  ${ShiftPolicy.clock(behindNow())} behind live  (${recorder?.state})")
        recorder?.reconnect(waitMs)
    }

    /** On the next reconnection, jump to its new segment if the picture is stuck at the old one's edge. */
    fun skipToNextConnection() {
        skipToNext = true
    }

    /** Records that the host tried a local fix. */
    fun noteLocalFix() {
        localFixAt = SystemClock.uptimeMillis()
        localFixSegments = segments
    }

    /** A fix was tried recently and the buffer has not grown since: it cannot heal this. */
    val localFixFailed: Boolean
        get() = localFixAt > 0 && SystemClock.uptimeMillis() - localFixAt < LOCAL_FIX_MS && segments == localFixSegments

    fun giveUp() {
        log("RECORDER gave up: playing out what was recorded")
        recorder?.giveUp()
    }

    fun pause() {
        if (!active || paused) return
        player.pause()
        paused = true
        pausedAt = SystemClock.uptimeMillis()
        log("PAUSE  ${ShiftPolicy.clock(behindNow())} behind live")
    }

    fun resume() {
        if (!active || !paused) return
        player.play()
        paused = false
        val dropped = SystemClock.uptimeMillis() - pausedAt
        log("RESUME after ${dropped / 1000} s paused  ${ShiftPolicy.clock(behindNow())} behind live" +
            if (full) "  (buffer was full)" else "")
    }

    /**
     * A press only records an offset; media is touched once, after the input settles, so a
     * run of presses costs one seek.
     */
    private var cursor = LocalCursor()

    fun press(deltaMs: Long) {
        val r = ring ?: return
        if (!rewind) return
        // Offsets pile up in the cursor, limited by the current position and the oldest time held.
        // Each press pushes the single commit back by 300 ms.
        cursor = cursor.press(deltaMs, behindNow(), r.oldestBehindMs(), SystemClock.uptimeMillis())
        goingTo = cursor.pendingBehind
        main.removeCallbacks(commit)
        // The 300 ms wait is the settle time. Five presses 100 ms apart end in one seek, made 300
        // ms after the last press.
        main.postDelayed(commit, 300)
    }

    /** The input settled: turn the accumulated offset into one move. */
    private fun commit() {
        // The cursor compares against where the playhead is at commit time, not at press time. A
        // target at or past live becomes a go-live move.
        val (next, move) = cursor.commit(behindNow())
        cursor = next
        goingTo = null
        when (move) {
            is LocalMove.Seek -> seekBehind(move.behindMs)
            LocalMove.Live -> goLive()
            LocalMove.Stay -> Unit
        }
    }

    private fun seekBehind(target: Long) {
        val r = ring ?: return
        val spot = r.locate(target) ?: return
        val index = itemIndexOf(spot.seg) ?: return
        val base = r.baseOf(spot.seg) ?: return
        // Player positions are relative to the segment's base PTS. A spot 270000 ticks past base,
        // at 90 kHz, lands at 3000 ms into the item.
        val positionMs = RingMath.ptsToMs(spot.pts - base)
        seekAt = SystemClock.uptimeMillis()
        seekAsked = target
        log("SEEK to ${ShiftPolicy.clock(target)} behind live (segment ${spot.seg} at ${positionMs / 1000.0} s)")
        player.seekTo(index, positionMs)
    }

    /**
     * Jumps past a stall to the next segment. With no newer segment there is nowhere to move
     * to: go back to live.
     */
    fun jumpNext() {
        if (!hasNewerSegment()) { goLive(); return }
        val item = player.currentMediaItemIndex + 1
        log("SKIP to segment ${player.getMediaItemAt(item).mediaId}: the recording stalled here")
        player.seekToDefaultPosition(item)
    }

    fun goLive() {
        val r = ring ?: return
        main.removeCallbacks(commit)
        cursor = LocalCursor()
        goingTo = null
        // resume() is called before seeking, so going live also ends a pause. It does nothing when
        // already playing.
        resume()
        // Only a segment that is both in the playlist and not overwritten can be a target.
        // Otherwise itemIndexOf or the seek would point at data the ring no longer holds.
        val newest = r.segments().lastOrNull { it.inPlaylist && !it.evicted } ?: return
        val index = itemIndexOf(newest.id) ?: return
        // A fixed lag behind the head of the newest segment.
        val target = r.liveKey(newest.id, LIVE_LAG_PTS)
        val base = newest.base
        seekAt = SystemClock.uptimeMillis()
        seekAsked = target?.let { r.behindMs(newest.id, it.pts) } ?: 0
        log("LIVE back to live (segment ${newest.id})")
        // Without a keyframe lag or a known base, the seek falls back to the item's default
        // position.
        if (target != null && base != null) {
            player.seekTo(index, RingMath.ptsToMs(target.pts - base))
        } else {
            player.seekToDefaultPosition(index)
        }
    }

    /**
     * Every TICK_MS while active: moves the ring's playhead, refreshes the panel's clocks,
     * drops overwritten items, and reconnects a full recorder once there is room.
     */
    private fun tick() {
        val r = ring ?: return
        val seg = currentSegment()
        val base = seg?.let { r.baseOf(it) }
        if (seg != null && base != null) {
            val pts = base + RingMath.msToPts(player.currentPosition)
            // The ring's playhead follows the keyframe at or before the shown picture, falling
            // back to the raw seek offset. Free space is worked out against this, so it must not
            // run ahead of what is still to be read.
            r.playhead = r.keyAtOrBefore(seg, pts)?.offset ?: r.seekPosition(seg, pts)
            behindMs = r.shownBehindMs(seg, pts, player.playWhenReady)
        }
        oldestMs = r.oldestBehindMs()
        gapsMs = r.gapsBehindMs()

        // Drop the items before the current one whose segments the ring has overwritten.
        val resident = r.evicted().toSet()
        val dropped = ArrayList<Int>()
        // Item 0 is only ever removed while the player stands on a later item and at least one
        // more item remains. The playing item is never pulled from under the player, and the
        // playlist never empties.
        while (player.mediaItemCount > 1 && player.currentMediaItemIndex > 0) {
            // A mediaId that is not a segment number ends the sweep instead of failing. Removal is
            // always from the front, so items are dropped oldest first and stop at the first one
            // the ring still holds.
            val id = player.getMediaItemAt(0).mediaId.toIntOrNull() ?: break
            if (id !in resident) break
            dropped.add(id)
            player.removeMediaItem(0)
        }
        if (dropped.isNotEmpty()) {
            r.forget(dropped)
            log("EVICT segments $dropped: overwritten")
        }

        // The ring cannot back 5 min at this bitrate: rewind is switched off.
        if (rewind && r.tooShort) {
            rewind = false
            cursor = LocalCursor()
            goingTo = null
            main.removeCallbacks(commit)
            log("REWIND off: ${r.bytesPerSecond * 8 / 1000} kbps, the space holds under 5 min  $label")
        }

        recorder?.let { rec ->
            // A full recorder reconnects once playback has freed enough of the ring.
            if (rec.state == RecorderState.FULL && player.playWhenReady && r.freeBytes() >= r.resumeFree) {
                full = false
                log("RECORDER room again (${r.freeBytes() / MB} MB free): reconnecting")
                rec.reconnect(0)
            }
        }

        val now = SystemClock.uptimeMillis()
        // Stats are timed from lastStats, which start() sets to the load time. The first line
        // therefore comes 30 s after the load.
        if (now - lastStats >= STATS_MS) {
            lastStats = now
            stats(r, recorder)
        }
    }

    /**
     * Once every STATS_MS: the ring's write latency, the buffer window, the ring's size and
     * rate, and the heap.
     */
    private fun stats(r: Ring, rec: LiveRecorder?) {
        val (wMax, wP99, wN) = rec?.writes?.snapshot() ?: Triple(0.0, 0.0, 0)
        val rt = Runtime.getRuntime()
        val heapMb = (rt.totalMemory() - rt.freeMemory()) / MB
        // Long.MAX_VALUE from freeBytes stands for "no limit" and is printed as "all".
        val free = r.freeBytes().let { if (it == Long.MAX_VALUE) "all" else "${it / MB} MB" }
        log(
            "STATS write max=%.1f ms p99=%.1f ms (%d writes) · behind=%s · oldest=%s · ring=%d/%d MB (grew %d) · rate=%d kbps · wraps=%d · index=%d · segments=%d · heap=%d/%d MB · written=%d MB · free=%s · recorder=%s".format(
                wMax, wP99, wN, ShiftPolicy.clock(behindMs), ShiftPolicy.clock(r.oldestBehindMs()),
                r.capacity / MB, r.target / MB, r.grows, r.bytesPerSecond * 8 / 1000, r.wraps,
                r.keyCount(), r.segments().count { !it.evicted },
                heapMb, rt.maxMemory() / MB, r.head / MB, free, rec?.state,
            ),
        )
    }

    /**
     * Recorder callbacks. Delivered on its worker thread, re-posted so that the ring is only
     * ever touched from main, and dropped once this buffer is no longer the current one.
     */
    private fun events(ring: Ring) = object : LiveRecorder.Events {
        override fun onConnected(attempt: Int, firstByteMs: Long) {
            post(ring) {
                log("RECORDER connected (try $attempt), first byte in $firstByteMs ms")
                // Only a reconnect, any attempt after the first, is reported to the host.
                if (attempt > 1) onReconnected?.invoke()
            }
        }

        override fun onSegment(seg: Int, gapMs: Long, jump: Boolean) {
            post(ring) {
                player.addMediaSource(source(seg))
                ring.markInPlaylist(seg)
                segments++
                val behind = ShiftPolicy.clock(behindNow())
                if (jump) {
                    log("SPLICE timestamps jumped: segment $seg starts a new timeline")
                } else {
                    log("SPLICE reconnected: segment $seg after $gapMs ms without bytes  playing $behind behind live")
                }
                // After skipToNextConnection: move to the new segment only while playing and
                // only if the picture stands at the previous segment's edge. A paused player
                // is the user's own pause, not a stall.
                if (!jump && skipToNext) {
                    skipToNext = false
                    if (!paused && player.playWhenReady && stuckAtEnd(ring)) {
                        log("SKIP to segment $seg: the last connection's picture stuck at its edge")
                        player.seekToDefaultPosition(player.mediaItemCount - 1)
                    }
                }
            }
        }

        override fun onFailed(error: IOException, stalled: Boolean) {
            post(ring) {
                val what = when {
                    stalled -> "stalled (8 s without a byte)"
                    else -> "failed: " + error.javaClass.simpleName +
                        (error as? HttpDataSource.InvalidResponseCodeException)?.let { " ${it.responseCode}" }.orEmpty()
                }
                log("RECORDER $what  playing ${ShiftPolicy.clock(behindNow())} behind live")
                onFailed?.invoke(error, stalled)
            }
        }

        override fun onFull() {
            post(ring) {
                full = true
                val stuck = if (paused) "paused ${(SystemClock.uptimeMillis() - pausedAt) / 1000} s" else "playing"
                log("BUFFER FULL  $stuck, ${ShiftPolicy.clock(behindNow())} behind live: live stream closed to free the connection")
            }
        }

    }

    /** Runs [block] on main, unless the buffer has moved off [r] in the meantime. */
    private fun post(r: Ring, block: () -> Unit) {
        main.post {
            // Identity check, not equality: a callback from a ring that stop() has already
            // replaced finds a different ring here and is dropped. Without it, a late event from
            // the old recorder would add items to the new channel's playlist.
            if (ring === r) block()
        }
    }

    private fun source(seg: Int): MediaSource {
        val item = MediaItem.Builder()
            .setUri(RingDataSource.uriOf(session, seg))
            .setMediaId(seg.toString())
            .build()
        // sources is set in start() before any source() call. The calls in onSegment go through
        // post(), which drops them once the ring that sources belongs to is gone.
        return sources!!.createMediaSource(item)
    }

    private fun currentSegment(): Int? = player.currentMediaItem?.mediaId?.toIntOrNull()

    private fun itemIndexOf(seg: Int): Int? =
        (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == seg.toString() }

    /** Where the playhead is, as time behind live. */
    fun behindNow(): Long {
        val r = ring ?: return 0
        val seg = currentSegment() ?: return 0
        val base = r.baseOf(seg) ?: return 0
        return r.shownBehindMs(seg, base + RingMath.msToPts(player.currentPosition), player.playWhenReady)
    }

    /** The picture is standing at the head of its segment. */
    private fun stuckAtEnd(r: Ring): Boolean {
        val seg = currentSegment() ?: return false
        val base = r.baseOf(seg) ?: return false
        return r.nearHead(seg, base + RingMath.msToPts(player.currentPosition))
    }

    /** Whether the playhead stands at the ring's edge. */
    fun atEdge(): Boolean {
        val r = ring ?: return false
        val seg = currentSegment() ?: return false
        val base = r.baseOf(seg) ?: return false
        return r.atEdge(seg, base + RingMath.msToPts(player.currentPosition))
    }

}
