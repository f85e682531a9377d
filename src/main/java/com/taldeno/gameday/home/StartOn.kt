/*
 * Turns the saved launch choice into the first section shown: of() restores it by name, next()
 * cycles the choices, and first() resolves it.
 */
package com.taldeno.gameday.home

import com.taldeno.gameday.ui.Section

/** Which section you land on at launch. */
enum class StartOn(val label: String) {
    HOME("Home"),
    SPORTS("Sports"),
    LIVE_TV("Live TV"),
    LAST_USED("Last used");

    /**
     * After LAST_USED this wraps back to HOME.
     */
    fun next(): StartOn = entries[(ordinal + 1) % entries.size]

    companion object {
        fun of(saved: String?): StartOn = entries.firstOrNull { it.name == saved } ?: HOME

        /** The section to show first. */
        fun first(startOn: StartOn, lastUsed: String?): Section = when (startOn) {
            HOME -> Section.HOME
            SPORTS -> Section.SPORTS
            LIVE_TV -> Section.LIVE_TV
            // A null or unknown section name falls back to HOME.
            LAST_USED -> Section.entries.firstOrNull { it.name == lastUsed } ?: Section.HOME
        }
    }
}
