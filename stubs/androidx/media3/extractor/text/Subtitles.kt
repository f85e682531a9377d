// Stand-in for androidx.media3.extractor.text CuesWithTiming and DefaultSubtitleParserFactory (media3-extractor).
// The stand-in has no subtitle parsers: the factory supports no format, and asking it for one fails as media3 does
// for an unsupported format.
package androidx.media3.extractor.text

import androidx.media3.common.Format
import androidx.media3.common.text.Cue

class CuesWithTiming(val cues: List<Cue>, val startTimeUs: Long, val durationUs: Long)

class DefaultSubtitleParserFactory : SubtitleParser.Factory {
    override fun supportsFormat(format: Format) = false

    override fun getCueReplacementBehavior(format: Format): Int = unsupported(format)

    override fun create(format: Format): SubtitleParser = unsupported(format)

    private fun unsupported(format: Format): Nothing =
        throw IllegalArgumentException("Unsupported MIME type: ${format.sampleMimeType}")
}
