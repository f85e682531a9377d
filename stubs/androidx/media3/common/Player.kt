// Stand-in for androidx.media3.common Player, PlaybackException, ParserException and MediaItem (media3-common):
// the player interface with the state constants, listener callbacks and members the project uses.
package androidx.media3.common

import android.net.Uri
import androidx.media3.common.text.CueGroup
import java.io.IOException

interface Player {
    val playbackState: Int
    var playWhenReady: Boolean
    val isPlaying: Boolean
    val isLoading: Boolean
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    val isCurrentMediaItemSeekable: Boolean
    val currentTracks: Tracks
    val currentCues: CueGroup
    var trackSelectionParameters: TrackSelectionParameters
    val mediaItemCount: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?

    fun getMediaItemAt(index: Int): MediaItem
    fun removeMediaItem(index: Int)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekTo(mediaItemIndex: Int, positionMs: Long)
    fun seekToDefaultPosition(mediaItemIndex: Int)
    fun seekBack()
    fun seekForward()
    fun stop()
    fun release()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    class PositionInfo(val mediaItemIndex: Int, val mediaItem: MediaItem?, val positionMs: Long)

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onCues(cueGroup: CueGroup) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onRenderedFirstFrame() {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val DISCONTINUITY_REASON_SEEK = 1
        const val MEDIA_ITEM_TRANSITION_REASON_AUTO = 1
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK = 2
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    val errorCodeName: String get() = getErrorCodeName(errorCode)

    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003

        fun getErrorCodeName(errorCode: Int): String = when (errorCode) {
            ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
            ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
            ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            else -> "invalid error code"
        }
    }
}

open class ParserException(
    message: String?,
    cause: Throwable?,
    val contentIsMalformed: Boolean,
    val dataType: Int,
) : IOException(message, cause)

class MediaItem private constructor(val mediaId: String, val localConfiguration: LocalConfiguration?) {
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var uri: Uri? = null
        private var mediaId = ""

        fun setUri(uri: Uri?) = apply { this.uri = uri }

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }

        fun build() = MediaItem(mediaId, uri?.let(::LocalConfiguration))
    }

    companion object {
        fun fromUri(uri: String): MediaItem = Builder().setUri(Uri.parse(uri)).build()
    }
}
