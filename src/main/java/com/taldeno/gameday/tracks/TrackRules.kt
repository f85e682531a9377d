package com.taldeno.gameday.tracks

import com.taldeno.gameday.tracks.translate.TranslateOffer

/**
 * The track-choice rules. Every rule reads only the tracks handed to it.
 *
 *    choose()      audio and text tracks for the given prefs and user's pick
 *    audioFor()    the audio track
 *    textFor()     the text track
 *    lateText()    the text track to turn on once it has been detected
 *    forcedFor()   the forced track for the audio language
 */
object TrackRules {

    /**
     * Picks the audio track first, then the text track that goes with its language.
     */
    fun choose(
        audio: List<TrackInfo>,
        text: List<TrackInfo>,
        prefs: TrackPrefs,
        pick: TrackPick?,
    ): TrackChoice {
        val pickedAudio = audioFor(audio, prefs, pick)
        // Text depends on the chosen audio language, because forced tracks are matched against it,
        // so audio must be resolved first.
        val resolved = textFor(text, prefs, pick, pickedAudio?.lang)
        return TrackChoice(pickedAudio, resolved)
    }

    /** User's pick wins, then the preferred language, then the best main track,
     * then the first supported track.
     */
    fun audioFor(
        tracks: List<TrackInfo>,
        prefs: TrackPrefs,
        pick: TrackPick?,
    ): TrackInfo? {
        val options = tracks.filter { it.supported }
        if (options.isEmpty()) return null
        // A pick whose key matches no supported track falls through to the preference rules rather
        // than failing.
        pick?.audio?.let { key -> TrackKey.find(options, key)?.let { return it } }
        prefs.audioLanguage?.let { language ->
            best(options.filter { it.lang == language })?.let { return it }
        }
        // When no track is flagged main, the first supported track is used, so any non-empty list
        // yields a result.
        return best(options) ?: options.first()
    }

    /**
     * User's pick wins ("off" turns text off), then the English source of a translation,
     * then the preferred subtitle language, then a forced track.
     */
    fun textFor(
        tracks: List<TrackInfo>,
        prefs: TrackPrefs,
        pick: TrackPick?,
        audioLang: String?,
    ): TrackInfo? {
        val options = tracks.filter { it.supported }
        val key = pick?.text
        // A key other than "off" that matches no track falls through to the rules below.
        if (key != null && key != "off") {
            TrackKey.find(options, key)?.let { return it }
        }
        if (key == "off") return null
        // When a translation is picked, its English source track is returned so it can feed the
        // translation.
        if (key != null && TrackKey.translated(key) != null) {
            (TranslateOffer.of(options) as? TranslateOffer.From)?.english?.let { return it }
        }
        // Commentary tracks sort last, then tracks whose SDH flag differs from the preference,
        // then non-default ones; forced tracks are excluded.
        prefs.subtitleLanguage?.let { language ->
            options.filter { it.lang == language && !it.forced }
                .sortedWith(
                    compareBy(
                        { it.commentary },
                        { it.sdh != prefs.sdh },
                        { !it.isDefault },
                    ),
                )
                .firstOrNull()
                ?.let { return it }
        }
        return forcedFor(options, audioLang)
    }

    /**
     * The text track to switch to later: only when it was detected and isn't selected yet,
     * and never after a manual pick.
     */
    fun lateText(
        tracks: List<TrackInfo>,
        prefs: TrackPrefs,
        pick: TrackPick?,
        audioLang: String?,
        manual: Boolean,
    ): TrackInfo? {
        // A manual switch is never overridden later.
        if (manual) return null
        val chosen = textFor(tracks, prefs, pick, audioLang) ?: return null
        // Returns null when the track is already active or has not yet been detected.
        return chosen.takeIf { it.detected && !it.selected }
    }

    /**
     * A supported forced track in the audio language, else one with no language.
     */
    fun forcedFor(tracks: List<TrackInfo>, audioLang: String?): TrackInfo? {
        val forced = tracks.filter { it.forced && it.supported }
        if (forced.isEmpty()) return null
        // A forced track in some other language is never returned.
        return forced.firstOrNull { audioLang != null && it.lang == audioLang }
            ?: forced.firstOrNull { it.lang == null }
    }

    /** A main track flagged default wins, else the first main track. */
    private fun best(tracks: List<TrackInfo>): TrackInfo? =
        tracks.firstOrNull { it.main && it.isDefault } ?: tracks.firstOrNull { it.main }

    /** True when the active tracks already match the choice, so no switch is needed. */
    fun inPlace(choice: TrackChoice, audio: List<TrackInfo>, text: List<TrackInfo>): Boolean {
        // When nothing is selected and there is at most one audio track, the player is already
        // effectively on it.
        val audioOk = choice.audio == null ||
            choice.audio.selected ||
            (audio.none { it.selected } && audio.size <= 1)
        val textOk = when (val target = choice.text) {
            // Exactly one selected text track is needed, so an extra active track still counts as
            // out of place.
            null -> text.none { it.selected }
            else -> target.selected && text.count { it.selected } == 1
        }
        return audioOk && textOk
    }
}
