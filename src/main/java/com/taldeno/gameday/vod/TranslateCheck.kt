package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.tracks.Languages
import kotlin.math.abs

/**
 * Decides whether a title can be watched with English subtitles, from probed
 * track lists only. No media probe and no I/O happen here.
 */
object TranslateCheck {
    /** Subtitle tracks that count as full subtitles (not forced, not closed captions). */
    private fun subs(t: FileTracks): List<ProbedTrack> =
        t.subtitles.filter { !it.forced && !it.closedCaptions }

    fun englishText(t: FileTracks): Boolean =
        subs(t).any { it.text && it.lang == "en" }
    fun unlabelledText(t: FileTracks): Boolean =
        subs(t).any { it.text && it.lang == null }
    fun englishPictures(t: FileTracks): Boolean =
        subs(t).any { !it.text && it.lang == "en" }

    /**
     * True only when the probe saw the whole file and found no usable text
     * track, English or unlabelled.
     */
    fun lacks(t: FileTracks): Boolean =
        t.known && !t.partial && !englishText(t) && !unlabelledText(t)

    private fun speaks(t: FileTracks, audio: String): Boolean =
        t.audio.any { !it.commentary && it.lang == audio }

    fun decide(
        current: VodCopy,
        currentTracks: FileTracks?,
        others: List<Pair<VodCopy, FileTracks?>>,
        audio: String?,
    ): TitleCheck {
        // With no probe of the user's own file, nothing can be said, even if a sibling would serve
        // as donor.
        currentTracks ?: return TitleCheck.Unknown
        // The user's own file is checked first: one English text track here
        // answers the question whatever the other files hold.
        if (englishText(currentTracks)) return TitleCheck.Works
        // Every remaining branch asserts a fact about the files, so an
        // unprobed or partially probed current file gives no answer.
        if (!currentTracks.known) return TitleCheck.Unknown
        // An unlabelled text track is reported as Likely before the partial check, since a partial
        // probe that found one still found it.
        if (unlabelledText(currentTracks)) return TitleCheck.Likely
        // A partial probe without English or unlabelled text may have missed a track, so no Cant
        // verdict is given.
        if (currentTracks.partial) return TitleCheck.Unknown
        // The current copy can appear in others; matching on item id keeps it from being picked as
        // its own donor.
        val siblings = others.filter { it.first.item.id != current.item.id }
        if (audio != null) {
            // Prefer non-cam copies, then the closest quality, then the higher
            // quality, then the earliest in the list.
            val donor = siblings
                .filter { (_, t) -> t != null && englishText(t) && speaks(t, audio) }
                .minWithOrNull(
                    compareBy<Pair<VodCopy, FileTracks?>>(
                        { if (it.first.variant == "Cam") 1 else 0 },
                        { abs(it.first.quality.ordinal - current.quality.ordinal) },
                        { -it.first.quality.ordinal },
                    ),
                )
            if (donor != null) {
                return TitleCheck.Elsewhere(
                    copy = donor.first,
                    release = SubtitleVersions.releaseName(current, donor.first),
                    audio = audio,
                )
            }
        }
        // No donor matching the audio. A sibling not probed yet blocks the
        // answer; otherwise report why none of the files can be used.
        if (siblings.any { it.second == null }) return TitleCheck.Unknown
        // Siblings reaching this point all have tracks, so known keeps every one of them.
        val known = siblings.mapNotNull { it.second }
        val all = listOf(currentTracks) + known
        val why = when {
            // Only siblings count here: the current file has no English text by this point, so a
            // match means English text exists but only with another audio.
            known.any { englishText(it) } -> TitleCheck.Cant.Why.OTHER_AUDIO
            // Picture subtitles count in any file, the current one included, since they cannot be
            // read as text.
            all.any { englishPictures(it) } -> TitleCheck.Cant.Why.PICTURES
            else -> TitleCheck.Cant.Why.NONE
        }
        return TitleCheck.Cant(why)
    }

    /** ISO code to a readable name, for dubbed-audio prompts. */
    fun audioName(code: String): String = Languages.name(code) ?: code

    /** Whether a stored verdict earns the badge: only a confirmed YES does. */
    fun badge(verdict: Verdict?): Boolean = verdict == Verdict.YES
}
