// Stand-in for media3-exoplayer-hls (no version of it is served here): HlsMediaSource.Factory, which
// DefaultMediaSourceFactory loads by name for an HLS (.m3u8) address, with the constructor and setters it calls.
// The source reads the playlist through the data source factory it is given (a multivariant playlist's first
// variant; a media playlist's segments in order; a live playlist, one without #EXT-X-ENDLIST, read again for the
// segments after the last one) and plays the segments' bytes, one after another, through media3's own progressive
// source and extractors. One connection is open at a time: the playlist's, then each segment's. Its timeline is the
// playlist's: live (dynamic, never ended) while the playlist has no #EXT-X-ENDLIST, else as long as its segments.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.ForwardingTimeline
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.text.SubtitleParser
import java.io.EOFException
import java.io.InterruptedIOException

/**
 * In media3, HlsMediaSource is a media source class with its own nested Factory. Here it is an
 * object holding only Factory, and the sources it makes are progressive ones wrapped in Source.
 */
object HlsMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private var drm: DrmSessionManagerProvider? = null
        private var policy: LoadErrorHandlingPolicy? = null
        private var subtitles: SubtitleParser.Factory? = null
        private var parseSubtitles = false

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { drm = provider }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { this.policy = policy }

        override fun setSubtitleParserFactory(factory: SubtitleParser.Factory) = apply { subtitles = factory }

        override fun experimentalParseSubtitlesDuringExtraction(parse: Boolean) = apply { parseSubtitles = parse }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val extractors = DefaultExtractorsFactory().setTextTrackTranscodingEnabled(parseSubtitles)
            subtitles?.let { extractors.setSubtitleParserFactory(it) }
            val length = Length()
            val progressive = ProgressiveMediaSource.Factory({ Segments(dataSourceFactory.createDataSource(), length) }, extractors)
            drm?.let { progressive.setDrmSessionManagerProvider(it) }
            policy?.let { progressive.setLoadErrorHandlingPolicy(it) }
            return Source(progressive.createMediaSource(mediaItem), length)
        }
    }

    /** What the last reading of the playlist told: live until it ends with #EXT-X-ENDLIST, then its segments' total. */
    private class Length {
        @Volatile var live = true
        @Volatile var durationUs = C.TIME_UNSET
    }

    /** The progressive source, with the playlist's timeline: a live one is dynamic, an ended one as long as its segments. */
    private class Source(progressive: MediaSource, private val length: Length) : WrappingMediaSource(progressive) {
        override fun onChildSourceInfoRefreshed(newTimeline: Timeline) {
            val live = length.live
            val durationUs = length.durationUs
            refreshSourceInfo(object : ForwardingTimeline(newTimeline) {
                override fun getWindow(windowIndex: Int, window: Window, defaultPositionProjectionUs: Long): Window {
                    super.getWindow(windowIndex, window, defaultPositionProjectionUs)
                    if (live) window.isDynamic = true else window.durationUs = durationUs
                    return window
                }

                override fun getPeriod(periodIndex: Int, period: Period, setIds: Boolean): Period {
                    super.getPeriod(periodIndex, period, setIds)
                    if (!live) period.durationUs = durationUs
                    return period
                }
            })
        }
    }

    /** The segments of the playlist at the opened address, read through [upstream] as one stream of unknown length. */
    private class Segments(private val upstream: DataSource, private val length: Length) : DataSource {
        private var playlist: Uri = Uri.EMPTY
        private val queue = ArrayDeque<Uri>()
        /** The media sequence number of the first segment not yet queued. */
        private var next = 0L
        private var ended = false
        private var targetSeconds = 2L
        private var segment: Uri? = null

        override fun open(dataSpec: DataSpec): Long {
            queue.clear()
            next = 0L
            ended = false
            load(dataSpec.uri)
            if (!openNext()) throw EOFException("no segments in $playlist")
            // A load that resumes part-way skips the bytes it already has.
            var skip = dataSpec.position
            val scratch = ByteArray(8192)
            while (skip > 0) {
                val n = read(scratch, 0, minOf(skip, scratch.size.toLong()).toInt())
                if (n == C.RESULT_END_OF_INPUT) throw EOFException("position past the end of $playlist")
                skip -= n
            }
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            while (true) {
                if (segment != null) {
                    val n = upstream.read(buffer, offset, length)
                    if (n != C.RESULT_END_OF_INPUT) return n
                    upstream.close()
                    segment = null
                }
                if (!openNext()) return C.RESULT_END_OF_INPUT
            }
        }

        /** Opens the next segment, reading a live playlist again until it lists one; false once an ended one runs out. */
        private fun openNext(): Boolean {
            while (queue.isEmpty()) {
                if (ended) return false
                try {
                    Thread.sleep(targetSeconds * 500)
                } catch (e: InterruptedException) {
                    throw InterruptedIOException("cancelled while waiting for the playlist")
                }
                load(playlist)
            }
            val uri = queue.removeFirst()
            upstream.open(DataSpec(uri))
            segment = uri
            return true
        }

        /** Reads the playlist at [uri] (a multivariant one's first variant) and queues the segments not seen yet. */
        private fun load(uri: Uri) {
            val (text, base) = try {
                upstream.open(DataSpec(uri))
                String(DataSourceUtil.readToEnd(upstream)) to (upstream.uri ?: uri)
            } finally {
                upstream.close()
            }
            val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            if (variant >= 0) {
                // media3 keeps every variant of a multivariant playlist and switches among them by
                // bandwidth. This reads only the first URI line after the first #EXT-X-STREAM-INF
                // and never switches.
                val first = lines.drop(variant + 1).first { !it.startsWith("#") }
                return load(UriUtil.resolveToUri(base.toString(), first))
            }
            playlist = uri
            var sequence = 0L
            var seconds = 0.0
            for (line in lines) {
                when {
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLong()
                    line.startsWith("#EXT-X-TARGETDURATION:") -> targetSeconds = line.substringAfter(':').toLong()
                    line.startsWith("#EXTINF:") -> seconds += line.substringAfter(':').substringBefore(',').toDouble()
                    line == "#EXT-X-ENDLIST" -> ended = true
                    // Every other tag is ignored. media3 honours tags such as #EXT-X-KEY for
                    // encrypted segments, #EXT-X-MAP for initialization sections and
                    // #EXT-X-BYTERANGE for sub-ranges, while this plays each segment line as a
                    // plain whole file.
                    line.startsWith("#") -> {}
                    else -> {
                        if (sequence >= next) {
                            queue.addLast(UriUtil.resolveToUri(base.toString(), line))
                            next = sequence + 1
                        }
                        sequence++
                    }
                }
            }
            length.durationUs = (seconds * 1_000_000).toLong()
            length.live = !ended
        }

        override fun getUri(): Uri? = segment ?: playlist.takeIf { it != Uri.EMPTY }

        override fun getResponseHeaders(): Map<String, List<String>> = if (segment != null) upstream.responseHeaders else emptyMap()

        override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

        override fun close() {
            queue.clear()
            segment = null
            upstream.close()
        }
    }
}
