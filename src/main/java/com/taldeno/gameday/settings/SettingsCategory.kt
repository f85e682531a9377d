/*
 * Lists the settings categories with their titles and looks one up by constant name.
 */
package com.taldeno.gameday.settings

/**
 * The top screen's cards, in order.
 */
enum class SettingsCategory(val title: String) {
    GENERAL("General"),
    SPORTS("Sports"),
    LIVE_TV("Live TV"),
    MOVIES_SHOWS("Movies & Shows"),
    SUBTITLES("Subtitles & audio"),
    PHONE("Phone Buddy"),
    ACCOUNT("Account & Pro"),
    HELP("Help"),
    ;

    companion object {
        /**
         * Matches the constant name, so named("HELP") gives HELP but "Help" or null gives null.
         */
        fun named(name: String?) = entries.firstOrNull { it.name == name }
    }
}
