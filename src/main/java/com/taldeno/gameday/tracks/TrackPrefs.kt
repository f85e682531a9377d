/*
 * Holds the viewer's subtitle, audio, caption-size and translation settings as an immutable value
 * and persists them to SharedPreferences under fixed keys. Each next* method returns a copy with
 * one setting moved one step through a cycle that wraps at the end, and the language and
 * translation cycles start with null, meaning off or original. load and save work as a pair: save
 * writes a missing language as an empty string, and load turns any blank string back into null, so
 * saving and then loading keeps null. The two labels build their display text from those same
 * nullable fields.
 */
package com.taldeno.gameday.tracks

import android.content.SharedPreferences

/**
 * The user's subtitle and audio track preferences, stored in [SharedPreferences].
 */

data class TrackPrefs(
    val subtitleLanguage: String? = null,
    val sdh: Boolean = false,
    val audioLanguage: String? = null,
    val size: SubtitleSize = SubtitleSize.MEDIUM,
    val box: Boolean = false,
    val liveCaptions: Boolean = false,
    val pickVersion: Boolean = true,
    val translateTo: String? = null,
) {
    val subtitleLabel: String get() = subtitleLanguage?.let { Languages.name(it) } ?: "Off"

    val audioLabel: String get() = audioLanguage?.let { Languages.name(it) } ?: "Original"

    fun nextSubtitle() = copy(subtitleLanguage = next(subtitleLanguage))

    fun nextAudio() = copy(audioLanguage = next(audioLanguage))

    fun nextSize() = copy(size = SubtitleSize.entries[(size.ordinal + 1) % SubtitleSize.entries.size])

    /** Cycles through Off and the ready translation targets. */
    fun nextTranslate(ready: List<String>): TrackPrefs {
        val cycle = listOf<String?>(null) + ready
        // A value not in the cycle gives indexOf -1, so the cycle starts again at Off. With ready
        // = [es, fr], fr sits at index 2, and 3 mod 3 = 0 gives Off.
        return copy(translateTo = cycle[(cycle.indexOf(translateTo) + 1).mod(cycle.size)])
    }

    private fun next(current: String?): String? {
        // Null comes first, so both language cycles run from the Off or Original setting through
        // each pickable language and then back to it.
        val cycle = listOf<String?>(null) + Languages.PICKABLE
        return cycle[(cycle.indexOf(current) + 1).mod(cycle.size)]
    }

    companion object {
        private const val SUB_LANG = "subs_language"
        private const val SUB_SDH = "subs_sdh"
        private const val AUDIO_LANG = "audio_language"
        private const val SUB_SIZE = "subs_size"
        private const val SUB_BOX = "subs_box"
        private const val LIVE_CC = "live_captions"
        private const val PICK_VERSION = "subs_pick_version"
        private const val TRANSLATE_TO = "subs_translate_to"

        /**
         * Size is stored by its enum name, and a missing or unknown name falls back to MEDIUM.
         * pickVersion defaults to true when it was never saved.
         */
        fun load(p: SharedPreferences) = TrackPrefs(
            subtitleLanguage = p.getString(SUB_LANG, null)?.takeIf { it.isNotBlank() },
            sdh = p.getBoolean(SUB_SDH, false),
            audioLanguage = p.getString(AUDIO_LANG, null)?.takeIf { it.isNotBlank() },
            size = p.getString(SUB_SIZE, null)?.let { n ->
                SubtitleSize.entries.find { it.name == n }
            } ?: SubtitleSize.MEDIUM,
            box = p.getBoolean(SUB_BOX, false),
            liveCaptions = p.getBoolean(LIVE_CC, false),
            pickVersion = p.getBoolean(PICK_VERSION, true),
            translateTo = p.getString(TRANSLATE_TO, null)?.takeIf { it.isNotBlank() },
        )

        fun save(p: SharedPreferences, t: TrackPrefs) {
            // apply() commits all the fields in one edit and writes them to disk in the
            // background.
            p.edit()
                .putString(SUB_LANG, t.subtitleLanguage.orEmpty())
                .putBoolean(SUB_SDH, t.sdh)
                .putString(AUDIO_LANG, t.audioLanguage.orEmpty())
                .putString(SUB_SIZE, t.size.name)
                .putBoolean(SUB_BOX, t.box)
                .putBoolean(LIVE_CC, t.liveCaptions)
                .putBoolean(PICK_VERSION, t.pickVersion)
                .putString(TRANSLATE_TO, t.translateTo.orEmpty())
                .apply()
        }
    }
}
