package com.taldeno.gameday.vod

import com.taldeno.gameday.tracks.Languages
import kotlinx.serialization.Serializable

/**
 * A single stream (video, audio or subtitle) found in a media file.
 */
@Serializable
data class ProbedTrack(
    val type: Type,
    val codec: String,
    val language: String? = null,
    val name: String? = null,
    val isDefault: Boolean = false,
    val forced: Boolean = false,
    val hearingImpaired: Boolean = false,
    val commentary: Boolean = false,
    val channels: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
) {
    /**
     * One track has exactly one Type.
     */
    enum class Type { VIDEO, AUDIO, SUBTITLE }

    /**
     * Languages.base(language) gives the base language, so lookups can compare that and ignore the
     * raw tag.
     */
    val lang: String? get() = Languages.base(language)

    /** True for subtitle tracks whose codec is a text format. */
    val text: Boolean get() = type == Type.SUBTITLE && codec.uppercase() in TEXT_CODECS

    /** True for subtitle tracks carrying CEA-608/708 closed captions. */
    val closedCaptions: Boolean get() = type == Type.SUBTITLE && codec.lowercase() in CC_CODECS

    companion object {
        // Codec ids (upper case) that count as text subtitles.
        val TEXT_CODECS = setOf(
            "S_TEXT/UTF8", "S_TEXT/ASCII", "S_TEXT/ASS", "S_TEXT/SSA", "S_TEXT/WEBVTT", "S_ASS", "S_SSA",
            "TX3G", "WVTT", "STPP", "TEXT", "C608", "C708",
        )
        /**
         * Stored in lower case, while TEXT_CODECS is upper case, so closedCaptions lowercases the
         * codec before the lookup. C608 and C708 are in both sets, so a caption track also counts
         * as text.
         */
        private val CC_CODECS = setOf("c608", "c708")
    }
}
