package com.taldeno.gameday.tracks.translate

import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.SubLanguage
import com.taldeno.gameday.tracks.TrackInfo

/** Guesses the language of unlabelled text tracks from their decoded cues.
 *
 *  Buffers each track's cues; after 8 cues, and then every [EVERY] cues, it runs
 *  [SubLanguage.detect] on a snapshot and settles the track once a language is found.
 *  At [maxCues] the track is settled anyway (possibly with no language), so an undetectable
 *  track isn't sampled forever. Access to `tracks` is synchronized; detection runs outside
 *  the lock. */
class SubSniffer(private val maxCues: Int = MAX_CUES) {

    private class Sample(
        val lines: ArrayList<String> = ArrayList(),
        var decided: Boolean = false,
        var lang: String? = null,
    )

    private val tracks = HashMap<TapTrack, Sample>()

    /** Feed one decoded cue. Returns true exactly when [track] just got settled, so the caller
     *  knows to re-render; already-settled and already-labelled tracks return false. */
    fun add(track: TapTrack, text: String): Boolean {
        if (track.lang != null) return false          // already labelled
        // Guard A: find-or-create + bail if decided, then buffer — atomically.
        val snap = synchronized(tracks) {
            val s = tracks.getOrPut(track) { Sample() }
            if (s.decided) return false
            s.lines.add(text)
            val n = s.lines.size
            // Wait for 8 cues, then detect again every EVERY cues; always detect at maxCues.
            if (n < 8 || ((n - 8) % EVERY != 0 && n < maxCues)) return false
            // The copy lets detection read the cues while other callers keep appending under the
            // lock.
            ArrayList(s.lines)
        }
        // Guard B: detection runs outside any lock.
        val lang = SubLanguage.detect(snap)
        // Guard C: re-acquire + re-check, let the winning deciding caller finalize.
        synchronized(tracks) {
            // The entry may have been removed by clear() while detection ran.
            val s = tracks[track] ?: return false
            // Two callers can both detect concurrently; only the first to get here settles the
            // track.
            if (s.decided) return false
            // Settle only on an identified language, or at the cue cap.
            if (lang == null && snap.size < maxCues) return false
            s.decided = true
            s.lang = lang
            // Settled tracks keep no cue text; later add calls return at the decided check before
            // buffering.
            s.lines.clear()
            s.lines.trimToSize()
            return true
        }
    }

    /** Snapshot of every track sniffed to a language so far. */
    fun found(): Map<TapTrack, String> = synchronized(tracks) {
        // Settled-but-undetectable tracks have a null lang and are left out.
        tracks.mapNotNull { (t, s) -> s.lang?.let { t to it } }.toMap()
    }

    /** True once [track] has a verdict (a language or "undetectable") — settled. */
    fun decided(track: TapTrack): Boolean = synchronized(tracks) { tracks[track]?.decided == true }

    /** Forget everything. */
    fun clear() = synchronized(tracks) { tracks.clear() }

    companion object {
        /** Detection cadence after the first 8 cues, until the track is settled. */
        const val EVERY = 4
        /** Give up on a track that never IDENTIFIES a language; also bounds per-track buffering. */
        const val MAX_CUES = 60

        /** Overlay the sniffer's per-track verdicts onto the menu list: each unnamed text row
         *  whose tap (see [tapOf]) has a verdict gets [TrackInfo.detectedLanguage] set. */
        fun withDetected(
            text: List<TrackInfo>,
            seen: List<TapTrack>,
            found: Map<TapTrack, String>,
        ): List<TrackInfo> {
            // No verdicts means nothing to overlay, so the list is returned as is.
            if (found.isEmpty()) return text
            val unnamedCount = text.count(::unnamed)
            return text.map { t ->
                if (!unnamed(t)) return@map t
                // Rows with no tap or no verdict for their tap stay unchanged.
                t.copy(detectedLanguage = tapOf(t, seen, unnamedCount)?.let(found::get) ?: return@map t)
            }
        }

        /** The tap captured for text row [t]: the one sharing [t]'s non-null `id`; failing that,
         *  the only tap without a language, provided [t] is the only unnamed row. */
        fun tapOf(
            t: TrackInfo,
            seen: List<TapTrack>,
            unnamedCount: Int,
        ): TapTrack? = seen.firstOrNull { t.id != null && it.id == t.id }
            ?: seen.filter { it.lang == null }.singleOrNull()?.takeIf { unnamedCount == 1 }

        /**
         * A row is unnamed when its language has no recognised base, it is not closed captions,
         * and it counts as text.
         */
        fun unnamed(t: TrackInfo) =
            Languages.base(t.language) == null && !t.closedCaptions && TranslateOffer.isText(t)

        /** True while any unnamed text row without a detected language has no tap yet, or its
         *  tapped track is not settled. */
        fun pending(text: List<TrackInfo>, seen: List<TapTrack>, sniffer: SubSniffer): Boolean {
            // The count decides whether the single-unlabelled-tap fallback in tapOf applies.
            val unnamedCount = text.count(::unnamed)
            // A row with no tap yet yields null, which is not false, so it keeps the result
            // pending.
            return text.any { t ->
                unnamed(t) && t.detectedLanguage == null &&
                    tapOf(t, seen, unnamedCount)?.let { !sniffer.decided(it) } != false
            }
        }
    }
}
