// Stand-in for androidx.media3.exoplayer.source MediaSource, ProgressiveMediaSource and DefaultMediaSourceFactory
// (media3-exoplayer). A source is its media item plus where its bytes come from (a DataSource.Factory), how they
// would be demuxed (an ExtractorsFactory, kept, not run) and its load error policy; the player stand-in opens it.
// DefaultMediaSourceFactory makes progressive sources for every item (no HLS/DASH here), by default over
// DefaultHttpDataSource.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.SubtitleParser

interface MediaSource {
    val mediaItem: MediaItem

    interface Factory {
        fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory

        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

class ProgressiveMediaSource internal constructor(
    override val mediaItem: MediaItem,
    val dataSourceFactory: DataSource.Factory,
    val extractorsFactory: ExtractorsFactory,
    val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
) : MediaSource {
    class Factory @JvmOverloads constructor(
        private val dataSourceFactory: DataSource.Factory,
        private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory(),
    ) : MediaSource.Factory {
        private var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) =
            apply { policy = loadErrorHandlingPolicy }

        override fun createMediaSource(mediaItem: MediaItem) =
            ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory, policy)
    }
}

class DefaultMediaSourceFactory(
    context: Context,
    private val extractorsFactory: ExtractorsFactory,
) : MediaSource.Factory {
    constructor(context: Context) : this(context, DefaultExtractorsFactory())

    private var dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
    private var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
    private var subtitleParserFactory: SubtitleParser.Factory? = null

    fun setDataSourceFactory(dataSourceFactory: DataSource.Factory) = apply { this.dataSourceFactory = dataSourceFactory }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) =
        apply { policy = loadErrorHandlingPolicy }

    /** Kept for the subtitle tracks a demuxer would find; this stand-in demuxes nothing, so no parser is made. */
    fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory) =
        apply { this.subtitleParserFactory = subtitleParserFactory }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(policy)
            .createMediaSource(mediaItem)
}
