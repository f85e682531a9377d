package com.taldeno.gameday.settings

import com.taldeno.gameday.home.HowTo

/** Where the other surfaces send someone who asks "how do I change this?". */
object SettingsShortcuts {

    fun forHowTo(h: HowTo): SettingsTarget? = when (h) {
        HowTo.SPOILERS -> SettingsTarget(SettingsCategory.SPORTS, SettingsRow.SCORES)
        // The target row must belong to the target category, or SettingsTarget's init throws.
        HowTo.TRANSLATE -> SettingsTarget(SettingsCategory.SUBTITLES, SettingsRow.LANGUAGES_ON_TV)
        // No row is given, so Settings opens the Phone section without choosing a row.
        HowTo.PHONE -> SettingsTarget(SettingsCategory.PHONE)
        else -> null
    }
}
