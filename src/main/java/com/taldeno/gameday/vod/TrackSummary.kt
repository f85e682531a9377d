/*
 * Turns FileTracks into text. log spells out every track with its codec and flags. line and
 * subtitlesLine give the short language view, cut to max characters, and return null when the file
 * is not known.
 */
package com.taldeno.gameday.vod

import com.taldeno.gameday.tracks.TrackLabels

/** One-line descriptions of a probed file's tracks: for the log and for the version sheet. */
object TrackSummary {

    /** Everything found, e.g. "mkv video hevc 3840x2160; audio eng ac3 5.1 default; subs eng srt forced". */
    fun log(t: FileTracks): String = buildString {
        append(t.format)
        t.video?.let { append(" video ${it.codec} ${it.width}x${it.height}") }
        // Empty audio or subtitle lists read as "none".
        append("; audio ").append(t.audio.joinToString(", ") { describe(it) }.ifEmpty { "none" })
        append("; subs ").append(t.subtitles.joinToString(", ") { describe(it) }.ifEmpty { "none" })
        if (t.partial) append(" (partial)")
        t.note?.let { append(" [$it]") }
    }

    /** The audio and subtitle languages, e.g. "EN 5.1, FR · Subs EN, ES"; null when the file can't be read. */
    fun line(t: FileTracks, max: Int): String? {
        if (!t.known) return null
        // Commentary audio is skipped, and distinct folds tracks with the same code and layout, so
        // two "EN 5.1" tracks show once.
        val audio = t.audio.filterNot { it.commentary }
            .map { listOfNotNull(code(it), TrackLabels.layout(it.channels)).joinToString(" ") }.distinct()
        val subs = subtitlesLine(t, max)
        // An empty audio list becomes null, leaving only the subtitles part; that part is already
        // clipped, and the joined line is clipped again.
        return clip(listOfNotNull(audio.joinToString(", ").ifEmpty { null }, subs).joinToString(" · "), max)
    }

    /** The subtitle languages only, e.g. "Subs EN, ES", or "No subtitles"; null when the file can't be read. */
    fun subtitlesLine(t: FileTracks, max: Int): String? {
        if (!t.known) return null
        val subs = t.subtitles.map(::code).distinct()
        return clip(if (subs.isEmpty()) "No subtitles" else "Subs " + subs.joinToString(", "), max)
    }

    /**
     * A track with no lang shows as "?".
     */
    private fun code(p: ProbedTrack): String = p.lang?.uppercase() ?: "?"

    private fun describe(p: ProbedTrack): String = listOfNotNull(
        p.language ?: "?", p.codec, TrackLabels.layout(p.channels),
        "default".takeIf { p.isDefault }, "forced".takeIf { p.forced },
        "sdh".takeIf { p.hearingImpaired }, "commentary".takeIf { p.commentary },
    ).joinToString(" ")

    /**
     * Keeps max - 1 characters and adds "…", so max 5 turns "Subs EN, ES" into "Subs…"; max 0
     * still yields "…".
     */
    private fun clip(s: String, max: Int): String =
        if (s.length <= max) s else s.take((max - 1).coerceAtLeast(0)) + "…"
}
