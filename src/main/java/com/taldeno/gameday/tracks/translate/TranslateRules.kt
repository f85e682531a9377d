package com.taldeno.gameday.tracks.translate

import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs

/**
 * Pure policy for the on-device translation backend. These are pure functions over preferences and
 * availability — no Android — so the playback wiring only has to snapshot its inputs and act on the
 * answer.
 *
 * All reasoning about *whether* translation runs, *whether* the model must be ready on open, and
 * *which* pick to fall back to when a language isn't usable lives here.
 */
object TranslateRules {

    /**
     * The language to auto-start translating on open, or null.
     *
     * Fires only when the item can be translated. An explicit text pick wins: its translate target is
     * used if that model is ready, otherwise nothing. Without one, a target language must be set and its
     * model ready, and no native subtitle may already cover the preferred subtitle language or the
     * target language (a native sub wins). Otherwise nothing is offered here and translation is a
     * strictly manual action.
     */
    fun autoStart(text: List<TrackInfo>, prefs: TrackPrefs, pick: TrackPick?,
                  ready: Set<String>): String? {
        if (TranslateOffer.of(text) !is TranslateOffer.From) return null
        val picked = pick?.text
        // A non-translate pick gives null and stops here without falling back to the preference.
        if (picked != null) return TrackKey.translated(picked)?.takeIf { it in ready } // explicit pick wins
        val target = prefs.translateTo ?: return null
        if (target !in ready) return null
        // Forced and caption tracks are left out, so only a full native subtitle blocks
        // auto-start.
        val display = text.filter { it.supported && !it.forced && !it.closedCaptions }
        // An unset subtitleLanguage gives null here, which is not true, so it never blocks on its
        // own.
        if (prefs.subtitleLanguage?.let { lang -> display.any { it.lang == lang } } == true) return null
        // A native track in any code that MtLanguage.trackCodes maps to the target already covers
        // it, so translating would duplicate it.
        if (display.any { it.lang in MtLanguage.trackCodes(target) }) return null
        return target
    }

    /**
     * The language to begin warming on open, rather than auto-start a translation. An explicit text
     * pick decides the language; otherwise the preferred target is used. Either way only when that
     * model is ready.
     */
    fun warmStart(prefs: TrackPrefs, pick: TrackPick?, ready: Set<String>): String? {
        val picked = pick?.text
        // As in autoStart, a non-translate text pick means no warming at all, even when
        // translateTo is ready.
        if (picked != null) return TrackKey.translated(picked)?.takeIf { it in ready } // explicit wins
        return prefs.translateTo?.takeIf { it in ready }
    }

    /**
     * Whether the translate engine should be kept warm: true when the choice is still [undecided] or
     * [autoStart] yields a target.
     */
    fun keepWarm(text: List<TrackInfo>, prefs: TrackPrefs, pick: TrackPick?,
                 ready: Set<String>, undecided: Boolean): Boolean =
        undecided || autoStart(text, prefs, pick, ready) != null

    /**
     * The pick that actually takes effect for playback. While the model isn't ready, a translate pick
     * points at a translate track that can't yet be resolved; dropping its `text` here keeps the
     * decision off a subtitle that isn't there. Never mutates the pick itself. Non-translate picks
     * pass through untouched.
     */
    fun effectivePick(pick: TrackPick?, ready: Set<String>): TrackPick? {
        if (pick == null) return pick
        // Resolving to null means the text pick is native or absent, so the pick is kept as is.
        return when (pick.text?.let { TrackKey.translated(it) }) {
            null -> pick
            in ready -> pick
            else -> pick.copy(text = null)
        }
    }
}
