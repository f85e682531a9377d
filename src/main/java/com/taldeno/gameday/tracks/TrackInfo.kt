package com.taldeno.gameday.tracks

import kotlin.text.Regex
import kotlin.text.RegexOption

/** One selectable track within a signaled track group. */
data class TrackInfo(
    val kind: TrackKind,
    /** Index of the track group. */
    val group: Int,
    /** Index of the track within its group. */
    val index: Int,
    val language: String? = null,
    val label: String? = null,
    val forcedFlag: Boolean = false,
    val isDefault: Boolean = false,
    /** Signaled SDH/caption role. */
    val sdhRole: Boolean = false,
    val commentaryRole: Boolean = false,
    val descriptionRole: Boolean = false, // audio description role
    val channels: Int = 0, // audio channel count (0 unknown)
    val mime: String? = null,
    val closedCaptions: Boolean = false,
    val selected: Boolean = false,
    /** False for formats that can't be displayed. */
    val supported: Boolean = true,
    /** Stable id (see [TrackKey.of]). */
    val id: String? = null,
    /** Language detected from the stream's content when it lacks a tag;
     * null = untagged and undetected. */
    val detectedLanguage: String? = null,
) {
    /** The language, or null if unknown. */
    val lang: String? get() = Languages.base(language) ?: detectedLanguage

    /** The language came from detection, not a tag. */
    val detected: Boolean get() = detectedLanguage != null && Languages.base(language) == null

    /**
     * Either the signaled role or a label match sets this, so an untagged "English (SDH)" still
     * counts; matching is case-insensitive and whole-word.
     */
    val sdh: Boolean get() = sdhRole || (label != null && SDH.containsMatchIn(label))

    /**
     * A label containing "Forced" marks the track forced even when the container flag is unset.
     */
    val forced: Boolean get() = forcedFlag || (label != null && FORCED.containsMatchIn(label))

    val commentary: Boolean
        get() = commentaryRole || (label != null && COMMENTARY.containsMatchIn(label))

    /**
     * Matches "audio description", "described" or "descriptive" in the label as whole words.
     */
    val description: Boolean
        get() = descriptionRole || (label != null && DESCRIPTION.containsMatchIn(label))

    /** Main programme track (not commentary, description or forced). */
    val main: Boolean get() = !commentary && !description && !forced

    /**
     * Word boundaries keep short tokens like CC and HI from matching inside longer words such as
     * "Chinese"; IGNORE_CASE lets "sdh" match too.
     */
    private companion object {
        val SDH = Regex("\\b(SDH|CC|HI|hearing[ -]impaired|hard of hearing|deaf)\\b", RegexOption.IGNORE_CASE)
        val FORCED = Regex("\\bforced\\b", RegexOption.IGNORE_CASE)
        val COMMENTARY = Regex("\\bcommentar(y|ies)\\b", RegexOption.IGNORE_CASE)
        val DESCRIPTION = Regex("\\b(audio description|described|descriptive)\\b", RegexOption.IGNORE_CASE)
    }
}
