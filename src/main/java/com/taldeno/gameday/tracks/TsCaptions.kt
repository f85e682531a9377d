package com.taldeno.gameday.tracks

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

/**
 * CEA-608 caption setup for transport-stream extraction.
 */
@OptIn(UnstableApi::class)
object TsCaptions {

    /** The caption formats the TS demuxer is told to expect: CEA-608 only. */
    val formats: List<Format> = listOf(
        Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).build(),
    )

    /**
     * TS extraction expects CEA-608 captions only, so 708 streams get no caption tracks exposed.
     */
    fun extractors(): DefaultExtractorsFactory =
        DefaultExtractorsFactory().setTsSubtitleFormats(formats)

    /** A payload reader factory with the given flags and the CEA-608 formats. */
    fun payloadReaders(flags: Int): DefaultTsPayloadReaderFactory =
        DefaultTsPayloadReaderFactory(flags, formats)
}
