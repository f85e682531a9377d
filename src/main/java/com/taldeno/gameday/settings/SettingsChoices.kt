/*
 * Supplies the option lists for settings pickers and pure transforms that apply a picked value to
 * track or version prefs. Subtitle, audio and second-language lists put a null-keyed choice first,
 * so picking it stores null. valueCount reports how many values a stepping or picker row has,
 * taken from these lists or from enum sizes.
 */
package com.taldeno.gameday.settings

import com.taldeno.gameday.Spoilers
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.PlayerIdentity
import com.taldeno.gameday.data.QualityCap
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.SubtitleSize
import com.taldeno.gameday.tracks.TrackPrefs

/**
 * The option lists and the small transforms behind picker leaves.
 */
object SettingsChoices {

    /** The number of languages the open-translate row offers. */
    const val TRANSLATE_LANGUAGES = 57

    /**
     * Uses the raw code as the label when Languages.name returns null.
     */
    fun subtitleOptions(): List<PickOption> =
        listOf(PickOption(null, "Off")) +
            Languages.PICKABLE.map { PickOption(it, Languages.name(it) ?: it) }

    fun audioOptions(): List<PickOption> =
        listOf(PickOption(null, "Original")) +
            Languages.PICKABLE.map { PickOption(it, Languages.name(it) ?: it) }

    fun vodLanguageOptions(): List<PickOption> =
        Lang.PICKABLE.map { PickOption(it, Lang(it).label) }

    /**
     * Leaves out the primary language, so the second choice never repeats it.
     */
    fun secondOptions(p: VersionPrefs): List<PickOption> =
        listOf(PickOption(null, "None")) +
            Lang.PICKABLE.filter { it != p.language }.map { PickOption(it, Lang(it).label) }

    // ── transitions ────────────────────────────────────────────────────
    // Pure functions: each returns the updated prefs.

    fun withSubtitle(p: TrackPrefs, code: String?): TrackPrefs = p.copy(subtitleLanguage = code)

    fun withAudio(p: TrackPrefs, code: String?): TrackPrefs = p.copy(audioLanguage = code)

    /**
     * Clears a second language equal to the new primary, e.g. primary "en" with second "fr",
     * choosing "fr" gives primary "fr" and second null.
     */
    fun withLanguage(p: VersionPrefs, code: String): VersionPrefs =
        p.copy(language = code, second = p.second?.takeIf { it != code })

    /**
     * A code equal to the primary language is stored as null.
     */
    fun withSecond(p: VersionPrefs, code: String?): VersionPrefs =
        p.copy(second = code?.takeIf { it != p.language })

    // ── value cycles ───────────────────────────────────────────────────

    /**
     * The number of values a row steps through, or null for the other rows.
     */
    fun valueCount(row: SettingsRow): Int? = when (row) {
        SettingsRow.START_ON -> StartOn.entries.size
        SettingsRow.SCORES -> Spoilers.entries.size
        SettingsRow.HOT_GAMES -> NudgeMode.entries.size
        SettingsRow.SCORE_TICKER -> TickerMode.entries.size
        SettingsRow.ORDER, SettingsRow.CHANNEL_NAMES, SettingsRow.TITLES_SHOWN -> 2
        SettingsRow.VOD_LANGUAGE -> vodLanguageOptions().size
        SettingsRow.VOD_SECOND -> Lang.PICKABLE.size
        SettingsRow.VIDEO_QUALITY -> QualityCap.entries.size
        SettingsRow.SUBTITLE_LANGUAGE -> subtitleOptions().size
        SettingsRow.AUDIO_LANGUAGE -> audioOptions().size
        SettingsRow.SUBTITLE_SIZE -> SubtitleSize.entries.size
        // Counts 58 values, the 57 languages plus one more.
        SettingsRow.TRANSLATE_INTO -> TRANSLATE_LANGUAGES + 1
        SettingsRow.PLAYER_IDENTITY -> PlayerIdentity.entries.size
        else -> null
    }
}
