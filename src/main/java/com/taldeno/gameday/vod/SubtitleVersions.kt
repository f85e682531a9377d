package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import kotlin.math.abs

/**
 * Finding another release of a title whose subtitles suit the reader.
 *
 * When the current release is known to carry no subtitles in the reader's
 * language and "pick a version" is on, a sibling release that has them (and
 * speaks the same audio language) is chosen instead, and the reader is told so.
 */
object SubtitleVersions {
    /** The subtitle language the reader wants: the track they pinned, else their standing one. */
    fun subtitleLanguage(pick: TrackPick?, prefs: TrackPrefs): String? = when (val text = pick?.text) {
        "off" -> null
        // No pinned text track falls back to the standing language; "off" alone means the reader
        // wants none, so nothing is looked for.
        null -> prefs.subtitleLanguage?.let(Languages::base)
        else -> TrackKey.lang(text) ?: prefs.subtitleLanguage?.let(Languages::base)
    }

    /** The audio language the reader would keep hearing. */
    fun audioLanguage(pick: TrackPick?, prefs: TrackPrefs, current: FileTracks, copy: VodCopy): String? {
        // A pinned audio track wins over the standing preference, which wins over what the file
        // itself defaults to.
        pick?.audio?.let(TrackKey::lang)?.let { return it }
        prefs.audioLanguage?.let(Languages::base)?.let { return it }
        // Commentary tracks are skipped so a director's track never decides the language; the
        // file's default real track comes first, else its first real one.
        return current.audio.filter { !it.commentary }
            .let { real -> real.firstOrNull { it.isDefault } ?: real.firstOrNull() }
            ?.lang
            ?: listingLanguage(copy.lang)
    }

    /** The listing's language, when it names a two-letter audio language rather than subtitles. */
    fun listingLanguage(l: Lang): String? =
        if (l.subs || l.base.length != 2) null else Languages.base(l.base)

    /** Does the file carry a non-forced subtitle track in [lang]? */
    fun has(t: FileTracks, lang: String): Boolean =
        t.subtitles.any { !it.forced && it.lang == lang }

    /**
     * Do we know for sure the file has no subtitles in [lang]?  The probe must be
     * complete, and no unlabelled full text track may be there that could be it.
     */
    fun lacks(t: FileTracks, lang: String): Boolean =
        t.known && !t.partial &&
            !has(t, lang) &&
            t.subtitles.none { it.lang == null && it.text && !it.forced && !it.closedCaptions }

    /** Does this file read in the language and speak in the one we want? */
    fun suits(t: FileTracks, subs: String, audio: String): Boolean =
        has(t, subs) && t.audio.any { !it.commentary && it.lang == audio }

    /** The release we should play instead, and what we shall tell the reader about. */
    data class Choice(val copy: VodCopy, val subs: String, val audio: String)

    /**
     * Should [current] give way to another release of the title, and to which?
     *
     * Nothing moves unless picking versions is on, [current]'s tracks are known
     * to lack the reader's subtitle language, and an audio language is known.
     * Among [others] that suit, we prefer non-cam releases, then the quality
     * closest to [current]'s, then the higher quality, then one with a full text
     * track in the language, then the earlier in the list.
     */
    fun choose(
        current: VodCopy,
        currentTracks: FileTracks?,
        others: List<Pair<VodCopy, FileTracks>>,
        pick: TrackPick?,
        prefs: TrackPrefs,
    ): Choice? {
        /**
         * Without a probe of the current file there is no proof it lacks the subtitles, so no
         * switch is offered.
         */
        if (!prefs.pickVersion || currentTracks == null) return null
        val subs = subtitleLanguage(pick, prefs) ?: return null
        /**
         * Only a file known to lack the language gives way; an incomplete probe or an unlabelled
         * text track keeps the current release.
         */
        if (!lacks(currentTracks, subs)) return null
        /**
         * Without a known audio language a switch could change what the reader hears, so none is
         * made.
         */
        val audio = audioLanguage(pick, prefs, currentTracks, current) ?: return null
        /**
         * The index is kept so that, when every other key ties, the earlier entry in the list
         * wins.
         */
        return others
            .withIndex()
            .filter { (_, r) -> r.first.item.id != current.item.id }
            .filter { (_, r) -> suits(r.second, subs, audio) }
            .minWithOrNull(
                compareBy<IndexedValue<Pair<VodCopy, FileTracks>>>({ if (it.value.first.variant == "Cam") 1 else 0 })
                    .thenBy { abs(it.value.first.quality.ordinal - current.quality.ordinal) }
                    .thenBy { -it.value.first.quality.ordinal }
                    .thenBy { if (it.value.second.subtitles.any { s -> s.lang == subs && !s.forced && s.text }) 0 else 1 }
                    .thenBy { it.index },
            )?.value?.first?.let { Choice(it, subs, audio) }
    }

    /** What the reader is told when we switch. */
    fun notice(from: VodCopy, to: VodCopy, subs: String): String {
        // The release name describes the target only; the language falls back to its raw code when
        // it has no display name.
        val release = releaseName(from, to)
        val language = Languages.name(subs) ?: subs
        return "Playing $release: it has $language subtitles"
    }

    /**
     * Subtitled listings are named by their plain language code, so the label reads as the
     * subtitle language rather than the subtitled form.
     */
    fun releaseName(from: VodCopy, to: VodCopy): String = when {
        to.lang == Lang.UNKNOWN -> "another release"
        to.lang == Lang.MULTI -> "the multi-language release"
        to.lang.subs -> "the ${Lang(to.lang.code).label}-subtitled release"
        // Two releases in the same language are told apart by quality.
        to.lang == from.lang -> "the ${to.lang.label} ${to.quality.label} release"
        else -> "the ${to.lang.label} release"
    }
}
