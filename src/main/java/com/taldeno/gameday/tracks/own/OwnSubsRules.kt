package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.TrackPrefs

/**
 * Rules for the user's own subtitle files.
 *
 * Nothing here touches the player; it only decides which pick to apply.
 */
internal object OwnSubsRules {

    const val SUFFIX = " (your file)"

    /** Track label for one of the user's files; falls back to a generic name when the language is unknown. */
    fun label(lang: String?): String = Languages.name(lang)?.let { it + SUFFIX } ?: "Your file"

    /** Display name for the user's subtitles in the given language. */
    fun subtitles(lang: String?): String = (Languages.name(lang) ?: "Your") + " subtitles"

    /** Notice shown once the user's subtitles were added. */
    fun addedNotice(lang: String?): String = "From Phone Buddy: ${subtitles(lang)} added"

    /**
     * The user's own file that should be switched on, if any.
     *
     * A saved pick decides first: if it names one of the user's files, the file in that
     * language (or else the first file) is used; any other pick means none. Without a
     * pick, the file in the preferred subtitle language is used, if there is one.
     */
    fun autoOn(files: List<OwnSub>, pick: TrackPick?, prefs: TrackPrefs): OwnSub? {
        if (files.isEmpty()) return null
        // A saved text pick wins over prefs even when it matches no file: a non-own pick returns
        // null without consulting the preferred language.
        pick?.text?.let { text ->
            if (!TrackKey.isOwn(text)) return null
            val lang = TrackKey.ownLanguage(text)
            // Falls back to the first file so a saved own pick still shows something when its
            // language is no longer among the files.
            return files.firstOrNull { it.lang == lang } ?: files.first()
        }
        val wanted = prefs.subtitleLanguage ?: return null
        return files.firstOrNull { it.lang == wanted }
    }

    /**
     * The pick actually handed to the player.
     *
     * With the user's own file on, the regular subtitles are turned "off". Otherwise a
     * pick naming one of the user's files is replaced by that file's language.
     */
    fun effectivePick(pick: TrackPick?, ownOn: Boolean): TrackPick? {
        // copy("off") sets the first constructor parameter, which pick.text is assumed to be; a
        // null pick becomes a default TrackPick so "off" is always sent.
        if (ownOn) return (pick ?: TrackPick()).copy("off")
        val text = pick?.text ?: return pick
        if (!TrackKey.isOwn(text)) return pick
        // Hands the player the language behind the own-file key, since the player cannot use the
        // key itself.
        return pick.copy(TrackKey.ownLanguage(text))
    }
}
