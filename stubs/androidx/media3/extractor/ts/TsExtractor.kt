// Stand-in for androidx.media3.extractor.ts TsExtractor, TsPayloadReader.Factory and DefaultTsPayloadReaderFactory
// (media3-extractor). A plain extractor: it keeps its settings, declares no tracks and reads nothing (the player
// stand-in decodes nothing).
package androidx.media3.extractor.ts

import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

interface TsPayloadReader {
    interface Factory
}

class DefaultTsPayloadReaderFactory @JvmOverloads constructor(
    val flags: Int = 0,
    val closedCaptionFormats: List<Format> = emptyList(),
) : TsPayloadReader.Factory

class TsExtractor(
    val mode: Int,
    val extractorFlags: Int,
    val subtitleParserFactory: SubtitleParser.Factory,
    val timestampAdjuster: TimestampAdjuster,
    val payloadReaderFactory: TsPayloadReader.Factory,
    val timestampSearchBytes: Int,
) : Extractor {
    constructor() : this(
        MODE_SINGLE_PMT, 0, DefaultSubtitleParserFactory(), TimestampAdjuster(0), DefaultTsPayloadReaderFactory(),
        DEFAULT_TIMESTAMP_SEARCH_BYTES,
    )

    override fun sniff(input: ExtractorInput) = false

    override fun init(output: ExtractorOutput) = output.endTracks()

    override fun read(input: ExtractorInput, seekPosition: PositionHolder) = Extractor.RESULT_END_OF_INPUT

    override fun seek(position: Long, timeUs: Long) {}

    override fun release() {}

    companion object {
        const val MODE_MULTI_PMT = 0
        const val MODE_SINGLE_PMT = 1
        const val DEFAULT_TIMESTAMP_SEARCH_BYTES = 600 * 188
    }
}
