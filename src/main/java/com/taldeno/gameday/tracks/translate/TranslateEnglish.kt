package com.taldeno.gameday.tracks.translate

object TranslateEnglish {

    fun works(name: String): String = "$name subtitles, translated on this TV"

    fun watchIn(name: String): String = "Watch in $name"

    /** When the only English subtitles come with other audio. */
    fun cantOtherAudio(audio: String): String =
        "The only English subtitles come with other audio than $audio"

    /**
     * Another release carrying English subtitles: [plays] tells whether it
     * plays from here or has to be picked with the version button.
     */
    fun elsewhere(release: String, audio: String, plays: Boolean): String = if (plays)
        "Plays $release: same $audio audio, with English subtitles"
    else
        "${release.replaceFirstChar { it.uppercase() }} has English subtitles (same $audio audio): pick it with the version button"

    /** Short form of [elsewhere] for a release that plays. */
    fun elsewhereShort(release: String): String = "Plays $release: same audio, English subtitles"

    /**
     * This is the tail of a sentence; callers supply its start.
     */
    const val TILE_LOOK = "on posters and title pages. Every title you open is checked."

    const val TILE_NEEDS = "It needs English subtitles in the film's file. Many have them; some don't."

    const val LIKELY = "Likely"

    /**
     * Used when a subtitle track carries no language tag, so only playing the file shows whether
     * it is English.
     */
    const val LIKELY_FILE =
        "This file's subtitles name no language: playing it tells"

    const val TILE_WAIT = "The first line takes about 10 seconds. English shows until it's ready."

    const val CHECKING = "Checking subtitles…"

    const val UNTIL_READY = "English until it's ready"

    const val NEW_VIEWER = "Titles you open are checked; as you browse, this fills in."

    const val CANT_NONE =
        "No English subtitles in any version, so it can't be translated"

    const val CANT_HERE =
        "No English subtitles in this file, so it can't be translated"

    /** The English subtitles are images, so there are no lines to translate. */
    const val CANT_PICTURES =
        "Its English subtitles are pictures, so they can't be translated"

    /**
     * The reason behind LIKELY; LIKELY_SHORT names the same signals in brief.
     */
    const val LIKELY_REASON =
        "MKV or multi-sub releases usually carry English subtitles. Opening one checks it."

    const val LIKELY_SHORT = "From names and categories: MKV, MULTI-SUB, SUBS."

    const val LIKELY_HERO =
        "Likely: its release usually carries English subtitles. Opening it checks."

    fun newViewerMarks(native: String): String = "$native marks the ones that work."

    fun translating(name: String): String = "Translating into $name"

    fun explainer(name: String): String =
        "Watch movies and shows in $name: Yagi translates their English subtitles on this TV."

    /** Sheet body when the version has no English subtitles to translate. */
    fun sheetReason(name: String): String =
        "This version's file has none, so there's nothing to turn into $name."
}
