// Stand-in for androidx.media3.extractor Extractor, ExtractorInput, ExtractorOutput, ExtractorsFactory,
// PositionHolder, SeekMap, SeekPoint, TrackOutput and DefaultExtractorsFactory (media3-extractor): the types the
// project's extractors implement and call. Nothing here demuxes.
package androidx.media3.extractor

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

interface Extractor {
    fun sniff(input: ExtractorInput): Boolean
    fun init(output: ExtractorOutput)
    fun read(input: ExtractorInput, seekPosition: PositionHolder): Int
    fun seek(position: Long, timeUs: Long)
    fun release()

    companion object {
        const val RESULT_CONTINUE = 0
        const val RESULT_SEEK = 1
        const val RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT
    }
}

/** The bytes an extractor reads (type only). */
interface ExtractorInput

/** Where an extractor's samples for one track go (type only). */
interface TrackOutput

interface ExtractorOutput {
    fun track(id: Int, type: Int): TrackOutput
    fun endTracks()
    fun seekMap(seekMap: SeekMap)
}

class PositionHolder {
    var position = 0L
}

class SeekPoint(val timeUs: Long, val position: Long)

interface SeekMap {
    fun isSeekable(): Boolean
    fun getDurationUs(): Long
    fun getSeekPoints(timeUs: Long): SeekPoints

    class SeekPoints @JvmOverloads constructor(val first: SeekPoint, val second: SeekPoint = first)
}

interface ExtractorsFactory {
    fun createExtractors(): Array<Extractor>

    fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> = createExtractors()
}

/** Here only the TS extractor, told which caption formats to expect. */
class DefaultExtractorsFactory : ExtractorsFactory {
    private var tsSubtitleFormats = emptyList<Format>()

    fun setTsSubtitleFormats(subtitleFormats: List<Format>) = apply { tsSubtitleFormats = subtitleFormats }

    override fun createExtractors(): Array<Extractor> = arrayOf(
        TsExtractor(
            TsExtractor.MODE_SINGLE_PMT, 0, DefaultSubtitleParserFactory(), TimestampAdjuster(0),
            DefaultTsPayloadReaderFactory(0, tsSubtitleFormats), TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES,
        ),
    )
}
