// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3-exoplayer): no renderers and no decoding. It keeps the
// Player state machine (IDLE → BUFFERING → READY / ENDED), playWhenReady and isPlaying, a playlist of media sources,
// a position that runs with the clock while playing, seeks, stop and release, and calls its listeners on the thread
// that built it. Preparing a source opens its DataSource on a loader thread and reads up to 16 KiB, then closes it: a
// failed open is retried as the source's LoadErrorHandlingPolicy says, then reported through onPlayerError with the
// error as the cause (an HTTP status keeps its InvalidResponseCodeException); a source with no bytes fails as
// unrecognised content. Tracks stay empty, formats and decoder counters null, no cues come; the duration is unknown,
// so an item never ends on its own. The media source factory and load control of the builder are not used.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

interface ExoPlayer : Player {
    val videoFormat: Format?
    val audioFormat: Format?
    val videoDecoderCounters: DecoderCounters?

    fun setMediaSource(mediaSource: MediaSource)
    fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long)
    fun addMediaSource(mediaSource: MediaSource)

    class Builder(context: Context) {
        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = this

        fun setLoadControl(loadControl: LoadControl) = this

        fun build(): ExoPlayer = StandInPlayer()
    }
}

private class StandInPlayer : ExoPlayer {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val items = mutableListOf<MediaSource>()
    private var index = 0
    private var state = Player.STATE_IDLE
    private var play = false
    private var loader: Loader? = null
    private var seekable = false
    private var released = false

    // The position was positionMs at clock time since; it runs on from there only while playing.
    private var positionMs = 0L
    private var since = 0L

    override val playbackState get() = state
    override var playWhenReady: Boolean
        get() = play
        set(value) = change(state, value)
    override val isPlaying get() = state == Player.STATE_READY && play
    override val isLoading get() = loader != null
    override val currentPosition get() = if (isPlaying) positionMs + SystemClock.elapsedRealtime() - since else positionMs
    override val bufferedPosition get() = currentPosition
    override val duration get() = C.TIME_UNSET
    override val isCurrentMediaItemSeekable get() = seekable
    override val currentTracks get() = Tracks.EMPTY
    override val currentCues get() = CueGroup.EMPTY_TIME_ZERO
    override var trackSelectionParameters = TrackSelectionParameters.DEFAULT
    override val mediaItemCount get() = items.size
    override val currentMediaItemIndex get() = index
    override val currentMediaItem get() = items.getOrNull(index)?.mediaItem
    override val videoFormat: Format? get() = null
    override val audioFormat: Format? get() = null
    override val videoDecoderCounters: DecoderCounters? get() = null

    override fun getMediaItemAt(index: Int) = items[index].mediaItem

    override fun addListener(listener: Player.Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaSource(mediaSource: MediaSource) = setMediaSource(mediaSource, 0)

    override fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long) {
        items.clear()
        items += mediaSource
        moveTo(0, startPositionMs)
        listeners.forEach { it.onMediaItemTransition(mediaSource.mediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
        if (state != Player.STATE_IDLE) load()
    }

    override fun addMediaSource(mediaSource: MediaSource) {
        items += mediaSource
    }

    override fun removeMediaItem(index: Int) {
        items.removeAt(index)
        if (index < this.index) {
            this.index--
        } else if (index == this.index) {
            // The playing item is gone: the next one (or the new last one) plays from its start.
            moveTo(index.coerceAtMost(items.size - 1).coerceAtLeast(0), 0)
            listeners.forEach { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
            if (state != Player.STATE_IDLE) load()
        }
    }

    override fun prepare() {
        if (state == Player.STATE_IDLE) load()
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun seekTo(positionMs: Long) = seekTo(index, positionMs)

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        val old = positionInfo()
        val moved = mediaItemIndex != index
        moveTo(mediaItemIndex, positionMs.coerceAtLeast(0))
        listeners.forEach { it.onPositionDiscontinuity(old, positionInfo(), Player.DISCONTINUITY_REASON_SEEK) }
        if (moved) listeners.forEach { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) }
        if (state != Player.STATE_IDLE) load()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) = seekTo(mediaItemIndex, 0)

    override fun seekBack() = seekTo(currentPosition - SEEK_BACK_MS)

    override fun seekForward() = seekTo(currentPosition + SEEK_FORWARD_MS)

    override fun stop() {
        cancelLoad()
        change(Player.STATE_IDLE, play)
    }

    override fun release() {
        cancelLoad()
        listeners.clear()
        released = true
        positionMs = currentPosition
        state = Player.STATE_IDLE
    }

    private fun positionInfo() = Player.PositionInfo(index, currentMediaItem, currentPosition)

    private fun moveTo(index: Int, positionMs: Long) {
        this.index = index
        this.positionMs = positionMs
        since = SystemClock.elapsedRealtime()
        seekable = false
    }

    /** Moves to [newState] and [newPlay], holding the position across the change, and tells the listeners. */
    private fun change(newState: Int, newPlay: Boolean) {
        val oldState = state
        val wasPlaying = isPlaying
        positionMs = currentPosition
        since = SystemClock.elapsedRealtime()
        state = newState
        play = newPlay
        if (state != oldState) listeners.forEach { it.onPlaybackStateChanged(state) }
        if (isPlaying != wasPlaying) listeners.forEach { it.onIsPlayingChanged(isPlaying) }
    }

    /** Loads the current item from its start: BUFFERING until its source has answered, ENDED with nothing to play. */
    private fun load() {
        cancelLoad()
        if (released) return
        val source = items.getOrNull(index) ?: return change(Player.STATE_ENDED, play)
        change(Player.STATE_BUFFERING, play)
        loader = Loader(source).also { it.start() }
    }

    private fun cancelLoad() {
        loader?.cancel()
        loader = null
    }

    private fun loaded(length: Long) {
        // A source of known length can be read from any byte, so it is taken as seekable.
        seekable = length != C.LENGTH_UNSET.toLong()
        change(Player.STATE_READY, play)
    }

    private fun failed(e: Exception) {
        val error = PlaybackException("Source error", e, codeOf(e))
        change(Player.STATE_IDLE, play)
        listeners.forEach { it.onPlayerError(error) }
    }

    private fun codeOf(e: Exception): Int = when (e) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is HttpDataSource.HttpDataSourceException -> when {
            e.cause is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            e.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        }
        is ParserException ->
            if (e.contentIsMalformed) PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
            else PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        is IOException -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        else -> PlaybackException.ERROR_CODE_UNSPECIFIED
    }

    /** Opens one source off the player's thread and posts the outcome back, unless it was cancelled meanwhile. */
    private inner class Loader(private val source: MediaSource) : Thread("StandInPlayerLoader") {
        @Volatile private var cancelled = false

        fun cancel() {
            cancelled = true
            interrupt()
        }

        override fun run() {
            val outcome: () -> Unit = try {
                open().let { length -> { loaded(length) } }
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                { failed(e) }
            }
            handler.post {
                if (loader === this) {
                    loader = null
                    outcome()
                }
            }
        }

        private fun open(): Long {
            val s = source as? ProgressiveMediaSource ?: return C.LENGTH_UNSET.toLong()
            val uri = s.mediaItem.localConfiguration?.uri ?: throw FileNotFoundException("no URI")
            var errors = 0
            while (true) {
                val ds = s.dataSourceFactory.createDataSource()
                try {
                    val length = ds.open(DataSpec(uri))
                    val buffer = ByteArray(16 * 1024)
                    var got = 0
                    while (got < buffer.size && !cancelled) {
                        val n = ds.read(buffer, got, buffer.size - got)
                        if (n == C.RESULT_END_OF_INPUT) break
                        got += n
                    }
                    if (got == 0 && !cancelled) {
                        throw ParserException("None of the available extractors could read the stream.", null, false, C.DATA_TYPE_MEDIA)
                    }
                    return length
                } catch (e: IOException) {
                    if (cancelled) throw InterruptedException()
                    errors++
                    val policy = s.loadErrorHandlingPolicy
                    val delay = policy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(e, errors))
                    if (delay == C.TIME_UNSET || errors > policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)) throw e
                    Thread.sleep(delay)
                } finally {
                    runCatching { ds.close() }
                }
            }
        }
    }

    companion object {
        const val SEEK_BACK_MS = 5_000L
        const val SEEK_FORWARD_MS = 15_000L
    }
}
