package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.VodVersions
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

/**
 * Probes the other versions of a VOD title for their tracks and picks a version
 * to swap to.
 *
 * It closes over the movie and series lookups: the `Now` ones read what is
 * already cached, the suspending ones fetch, and those fetches only happen while
 * the cached details are missing.
 */
class VersionProbes(
    val prober: TrackProber,
    private val seriesNow: (Long) -> SeriesDetails?,
    private val series: suspend (Long) -> SeriesDetails?,
    private val movieExtNow: (VodItem) -> String?,
    private val movieExt: suspend (Long) -> String?,
    private val movieUrl: (Long, String) -> String,
    private val episodeUrl: (Long, String) -> String,
) {
    /** The prober's version counter. */
    val version: StateFlow<Int>
        get() = prober.version

    /**
     * A [VodCopy] resolved to its probe key, container extension and a stream
     * URL that is only built when asked for.
     */
    class VersionFile(
        val copy: VodCopy,
        val key: String,
        val ext: String?,
        val url: () -> String,
        val episode: Episode?,
        val series: SeriesDetails?,
    )

    /** [copy] resolved from what is already cached, or null. */
    fun fileNow(copy: VodCopy, season: Int?, number: Int?): VersionFile? {
        val item = copy.item
        return if (item.kind == VodKind.MOVIE) {
            val ext = movieExtNow(item) ?: return null
            // The key prefix keeps movie and episode ids apart in the prober's cache, so a movie
            // and an episode sharing an id never share tracks.
            VersionFile(copy, key = "m:${item.id}", ext, { movieUrl(item.id, ext) }, null, null)
        } else {
            val series = seriesNow(item.id) ?: return null
            episodeFile(copy, series, season, number)
        }
    }

    private fun episodeFile(copy: VodCopy, series: SeriesDetails, season: Int?, number: Int?): VersionFile? {
        // A series version names no file without both a season and an episode number, so either
        // being null yields no file.
        season ?: return null
        number ?: return null
        val episode = VodVersions.episodeIn(series, season, number) ?: return null
        return VersionFile(copy, key = "e:${episode.id}", episode.ext, { episodeUrl(episode.id, episode.ext) }, episode, series)
    }

    /**
     * [copy] resolved, fetching a movie's container extension or a series'
     * details through the prober's spacing when they are not cached.
     */
    private suspend fun file(copy: VodCopy, season: Int?, number: Int?): VersionFile? {
        // The cache is tried first so that a fetch through the prober's spacing happens only when
        // the extension or series details are missing.
        fileNow(copy, season, number)?.let { return it }

        val item = copy.item
        return if (item.kind == VodKind.MOVIE) {
            val ext = prober.spaced { movieExt(item.id) } ?: return null
            VersionFile(copy, key = "m:${item.id}", ext, { movieUrl(item.id, ext) }, null, null)
        } else {
            val series = prober.spaced { series(item.id) } ?: return null
            episodeFile(copy, series, season, number)
        }
    }

    /** The cached tracks of [copy], if it has already been probed. */
    fun tracksOf(copy: VodCopy, season: Int?, number: Int?): FileTracks? =
        fileNow(copy, season, number)?.let { prober.cached(it.key) }

    /**
     * Probes the playing version of a title and then its other versions in
     * [order].
     *
     * [Mode] picks which pass runs:
     *   * [Mode.ALL] probes up to [MAX_VERSIONS] siblings;
     *   * [Mode.FOR_SUBTITLES] runs only when the playing file lacks the wanted
     *     subtitles, and stops at the first sibling that suits them;
     *   * [Mode.FOR_TRANSLATION] hands over to [probeForTranslation].
     */
    suspend fun probe(
        title: VodTitle,
        current: VodCopy,
        season: Int?,
        number: Int?,
        mode: Mode,
        pick: TrackPick? = null,
        prefs: TrackPrefs = TrackPrefs(),
    ) {
        if (mode == Mode.FOR_TRANSLATION) {
            probeForTranslation(title, current, season, number, pick, prefs)
            return
        }

        val want = SubtitleVersions.subtitleLanguage(pick, prefs)
        // A subtitle pass is pointless without a wanted subtitle language, with Pick version off,
        // or when the title has only one version to swap to.
        if (mode == Mode.FOR_SUBTITLES && (want == null || !prefs.pickVersion || !title.hasChoice)) return

        val listed = file(current, season, number) ?: return
        val known = prober.probe(listed.key, listed.ext, listed.url)

        // For subtitles, go on only when the playing file lacks them, and settle
        // the audio language a sibling has to match before probing any.
        val audio = if (mode == Mode.FOR_SUBTITLES) {
            // An unprobed playing file stops the pass too, since nothing shows what it lacks; want
            // is non-null here because the check above returned otherwise.
            if (known == null || !SubtitleVersions.lacks(known, want!!)) return
            // Without an audio language to hold the sibling to, no sibling could be judged
            // suitable, so nothing is probed.
            SubtitleVersions.audioLanguage(pick, prefs, known, current) ?: return
        } else null

        // The audio value doubles as the mode flag below: it is null in Mode.ALL, so that pass
        // never stops early and runs through its whole limit.
        for (sibling in order(title, current).take(if (mode == Mode.ALL) MAX_VERSIONS else MAX_FOR_SUBTITLES)) {
            if (prober.stopped()) return
            val file = file(sibling, season, number) ?: continue
            val tracks = prober.probe(file.key, file.ext, file.url) ?: continue
            // Stopping at the first suitable sibling keeps the later ones unprobed; the swap
            // itself is chosen afterwards from the cached tracks.
            if (audio != null && SubtitleVersions.suits(tracks, want!!, audio)) return
        }
    }

    /**
     * The other versions of [title], leaving out [current]'s item and slot:
     * non-Cam first, then by language (same as [current], multi, subtitled,
     * other), then by quality distance from [current], then higher quality.
     */
    fun order(title: VodTitle, current: VodCopy): List<VodCopy> =
        title.slots
            .map { it.primary }
            .filter { it.item.id != current.item.id && it.slot != current.slot }
            .sortedWith(
                compareBy<VodCopy> { if (it.variant == "Cam") 1 else 0 }
                    .thenBy {
                        // Language ranks before quality: a multi-language copy two quality steps
                        // away still comes before a subtitled one of the same quality.
                        when {
                            it.lang == current.lang -> 0
                            it.lang == Lang.MULTI -> 1
                            it.lang.subs -> 2
                            else -> 3
                        }
                    }
                    .thenBy { abs(it.quality.ordinal - current.quality.ordinal) }
                    .thenByDescending { it.quality.ordinal },
            )

    /**
     * When the playing file lacks what translation needs, probes up to
     * [MAX_FOR_SUBTITLES] siblings and stops at one with English text and
     * non-commentary audio in the viewer's language.
     */
    private suspend fun probeForTranslation(
        title: VodTitle,
        current: VodCopy,
        season: Int?,
        number: Int?,
        pick: TrackPick?,
        prefs: TrackPrefs,
    ) {
        val listed = file(current, season, number) ?: return
        val tracks = prober.probe(listed.key, listed.ext, listed.url) ?: return
        // Siblings are probed only when the playing file falls short for translation and another
        // version exists to swap to.
        if (!TranslateCheck.lacks(tracks) || !title.hasChoice) return

        // The viewer's speech is settled from the playing file's tracks so every sibling is held
        // to the same language.
        val speech = SubtitleVersions.audioLanguage(pick, prefs, tracks, current) ?: return
        for (sibling in order(title, current).take(MAX_FOR_SUBTITLES)) {
            if (prober.stopped()) return
            val file = file(sibling, season, number) ?: continue
            val tracks = prober.probe(file.key, file.ext, file.url) ?: continue
            if (TranslateCheck.englishText(tracks) &&
                tracks.audio.any { !it.commentary && it.lang == speech } // the speech the viewer understands
            ) return
        }
    }

    /**
     * Whether a play of [current] can be translated, decided by [TranslateCheck]
     * from the cached tracks of [current] and, when the title has a choice, of
     * its first [MAX_FOR_SUBTITLES] siblings.
     */
    fun translateCheck(
        title: VodTitle?,
        current: VodCopy,
        season: Int?,
        number: Int?,
        pick: TrackPick?,
        prefs: TrackPrefs,
    ): TitleCheck {
        // Without probed tracks for the playing file nothing can be decided, so the answer stays
        // Unknown rather than guessing.
        val at = tracksOf(current, season, number) ?: return TitleCheck.Unknown
        val siblings = title
            ?.takeIf { it.hasChoice }
            ?.let { order(it, current).take(MAX_FOR_SUBTITLES).map { c -> c to fileNow(c, season, number)?.let { f -> prober.cached(f.key) } } }
            .orEmpty()
        val own = SubtitleVersions.audioLanguage(pick, prefs, at, current)
        return TranslateCheck.decide(current, at, siblings, own)
    }

    /**
     * The sibling to swap to for translation, when Pick version is on, the
     * viewer is translating and [translateCheck] found the text elsewhere.
     */
    fun translateSwap(
        title: VodTitle,
        current: VodCopy,
        season: Int?,
        number: Int?,
        pick: TrackPick?,
        prefs: TrackPrefs,
        translating: Boolean,
        langName: String,
    ): Swap? {
        if (!prefs.pickVersion || !translating) return null
        // Only an Elsewhere result names a sibling carrying the text; any other check result means
        // no swap.
        val better = translateCheck(title, current, season, number, pick, prefs) as? TitleCheck.Elsewhere ?: return null
        // The file is looked up again from cache to get its extension and episode; a cache miss
        // now means no swap.
        val file = fileNow(better.copy, season, number) ?: return null
        return Swap(better.copy, file.ext, file.episode, file.series, better.audio, "Playing ${better.release}: it has English subtitles to translate into $langName")
    }

    /**
     * The swap [SubtitleVersions.choose] picks from the cached tracks of the
     * other versions, when Pick version is on.
     */
    fun swap(
        title: VodTitle,
        current: VodCopy,
        season: Int?,
        number: Int?,
        pick: TrackPick?,
        prefs: TrackPrefs,
    ): Swap? {
        if (!prefs.pickVersion) return null
        val tracks = tracksOf(current, season, number) ?: return null

        // Unlike order, this keeps siblings in the same slot as current, and drops any whose file
        // or cached tracks are not yet known.
        val siblings = title.slots
            .map { it.primary }
            .filter { it.item.id != current.item.id }
            .mapNotNull { copy -> fileNow(copy, season, number)?.let { copy to (prober.cached(it.key) ?: return@mapNotNull null) } }

        val choice = SubtitleVersions.choose(current, tracks, siblings, pick, prefs) ?: return null
        // The chosen copy came from cached files, so this lookup repeats one already made and
        // supplies the extension and episode.
        val file = fileNow(choice.copy, season, number) ?: return null
        return Swap(choice.copy, file.ext, file.episode, file.series, choice.audio, SubtitleVersions.notice(current, choice.copy, choice.subs))
    }

    /** Which pass [probe] runs. */
    enum class Mode {
        /** Probe up to [MAX_VERSIONS] siblings. */
        ALL,

        /** Look for a sibling with the wanted subtitles the playing one lacks. */
        FOR_SUBTITLES,

        /** Look for a sibling with English text and the viewer's speech. */
        FOR_TRANSLATION,
    }

    /**
     * The subtitle and translation passes share the smaller limit because they stop at the first
     * suitable sibling.
     */
    companion object {
        /** Siblings probed in [Mode.ALL]. */
        const val MAX_VERSIONS = 8

        /** Siblings probed in the other passes. */
        const val MAX_FOR_SUBTITLES = 5
    }

    /** A file to play in place of the one that is on now. */
    class Swap(
        val copy: VodCopy,
        val ext: String?,
        val episode: Episode?,
        val series: SeriesDetails?,
        val audio: String,
        val notice: String,
    )
}
