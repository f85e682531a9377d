package com.taldeno.gameday.tracks.own

import kotlinx.serialization.Serializable

/**
 * One subtitle the user attached themselves.
 */
@Serializable
data class OwnSub(
    val id: String,

    /** The film's stream key. Matched first in [fits]. */
    val stream: String,

    // ── the film ───────────────────────────────────────────────────────────────
    val title: String,
       val year: String = "",

    /** Episode code, blank for a film. Distinguishes episodes of one show. */
    val episode: String = "",

    /** Language code, or null when unknown. Feeds [label]. */
    val lang: String? = null,

    // ── the subtitle ───────────────────────────────────────────────────────────
    /** Subtitle format name. */
    val format: String,

    /** Text encoding the file is read with. */
    val encoding: String,

    /** Cue count. */
    val cues: Int,

    /** Display name; blank when none was given. */
    val name: String = "",

    /** Manual timing shift, ms. */
    val offsetMs: Long = 0,

    /** When it was added. */
    val added: Long = 0,

    /** The pack it came from, or "" for a loose file. */
    val pack: String = "",

    val ownTiming: Boolean = false,

    /** Last time it was used. */
    val used: Long = 0,

    val size: Long = 0,
) {
    /**
     * Computed on each read with no backing field, so it is not part of the serialized form.
     */
    val season: Int? get() = SubsTarget.seasonOf(episode)

    /** The later of [used] and [added]. */
    val touched: Long get() = maxOf(used, added)

    /**
     * A subtitle fits the film whose stream it names. Failing that, it fits when the title is
     * non-empty and equal, the episode is equal, and the years agree whenever both are known.
     */
    fun fits(film: FilmKey): Boolean = when {
        // A stream match wins outright, even when title, episode or year disagree.
        stream == film.stream -> true
        // An empty title never matches by title, so such a subtitle fits only through its stream.
        // Episodes must be equal, so a film's blank episode never matches a show's episode.
        title.isEmpty() || title != film.title || episode != film.episode -> false
        // An unknown year on either side counts as agreement: year "" against film year "1999"
        // still fits.
        year.isEmpty() || film.year.isEmpty() -> true
        else -> year == film.year
    }

    /** Row label, built from the language. */
    val label: String get() = OwnSubsRules.label(lang)
}
