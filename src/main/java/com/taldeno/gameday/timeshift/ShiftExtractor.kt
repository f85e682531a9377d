package com.taldeno.gameday.timeshift

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.TsExtractor

import com.taldeno.gameday.tracks.TsCaptions

/**
 * An [Extractor] for one ring segment: the demux is left to the stock media3 [TsExtractor], and
 * only its seek map is replaced by a [RingSeekMap] that resolves positions through the [Ring].
 *
 * One extractor is built per opened URI ([Factory.createExtractors]) — the segment id and its base
 * PTS — with a fresh [TimestampAdjuster] anchored to that base.
 */
class ShiftExtractor(
    private val ring: Ring,
    private val seg: Int,
    private val basePts: Long,
    /**
     * Selects the caption payload readers' keyframe mode (1 when true, 0 otherwise); see
     * [TsCaptions.payloadReaders] and [Ring.allowNonIdrOf].
     */
    allowNonIdr: Boolean = false,
) : Extractor {

    /**
     * Feeding the base PTS as the first sample pins the adjuster's offset, so timestamps in this
     * segment come out relative to its base rather than to whatever PTS the stream carries.
     */
    private val adjuster = TimestampAdjuster(0L).apply {
        adjustSampleTimestamp(TimestampAdjuster.ptsToUs(basePts))
    }

    /**
     * The stock MPEG-TS demux, in [TsExtractor.MODE_SINGLE_PMT] with no extra flags, using the
     * caption-aware payload readers from [TsCaptions].
     */
    private val ts = TsExtractor(
        TsExtractor.MODE_SINGLE_PMT,
        0,
        DefaultSubtitleParserFactory(),
        adjuster,
        TsCaptions.payloadReaders(if (allowNonIdr) 1 else 0),
        TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES,
    )

    // ── extractor delegation ───────────────────────────────────────────────────────────────────

    override fun sniff(input: ExtractorInput): Boolean = ts.sniff(input)

    override fun init(output: ExtractorOutput) {
        // Everything but the seek map is forwarded unchanged to the real output.
        ts.init(object : ExtractorOutput {
            // Tracks are passed straight through.
            override fun track(id: Int, type: Int): TrackOutput = output.track(id, type)

            override fun endTracks() {
                output.endTracks()
            }

            // The demuxer's own seek map is dropped in favour of one backed by the ring.
            override fun seekMap(seekMap: SeekMap) = output.seekMap(RingSeekMap(ring, seg, basePts))
        })
    }

    /**
     * Reading and seeking go straight to the demuxer; only the seek map is replaced.
     */
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int =
        ts.read(input, seekPosition)

    override fun seek(position: Long, timeUs: Long) = ts.seek(position, timeUs)

    override fun release() = ts.release()

    // ── per (seg, base) segment seek seam + extractor factory ──────────────────────────────────

    /**
     * Turns a time in the segment into a [SeekPoint]: the time is converted to a 90 kHz PTS from
     * the segment's base, and the ring supplies the `(pts, bytePos)` to seek to.
     */
    private class RingSeekMap(
        private val ring: Ring,
        private val seg: Int,
        private val basePts: Long,
    ) : SeekMap {
        // Always seekable with unknown duration, so every seek is answered through the ring
        // regardless of what the demuxer could index.
        override fun isSeekable(): Boolean = true
        override fun getDurationUs(): Long = C.TIME_UNSET
        override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
            // Microseconds to 90 kHz ticks is ×9/100, so 1,000,000 µs from base 0 targets PTS
            // 90,000; negative times are clamped to the segment start.
            val target = basePts + timeUs.coerceAtLeast(0L) * 9 / 100
            val (pts, bytePos) = ring.seekPoint(seg, target)
            // Report the time actually found, kept between 0 and the asked-for time.
            val foundUs = ((pts - basePts) * 100 / 9).coerceIn(0L, timeUs.coerceAtLeast(0L))
            return SeekMap.SeekPoints(SeekPoint(foundUs, bytePos))
        }
    }

    /** `ExtractorsFactory` building a [ShiftExtractor] for the ring segment named by the opened URI. */
    class Factory(private val ring: Ring) : ExtractorsFactory {
        // Plain TS extractor when no URI is given.
        override fun createExtractors(): Array<Extractor> = arrayOf(TsExtractor())

        override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> {
            // The segment id is carried in the URI, so each opened segment gets its own extractor
            // and adjuster.
            val seg = RingDataSource.segmentOf(uri)
            // A segment the ring has no base for is read from PTS 0.
            return arrayOf(ShiftExtractor(ring, seg, ring.baseOf(seg) ?: 0L, allowNonIdr = ring.allowNonIdrOf(seg)))
        }
    }
}
