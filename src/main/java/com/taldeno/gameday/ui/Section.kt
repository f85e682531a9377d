package com.taldeno.gameday.ui

/** Top menu sections; HOME is never shown as a tab. */
enum class Section(val label: String, val tab: Boolean = true) {
    /**
     * tab = false keeps HOME out of the tab row while it still has a label.
     */
    HOME("Home", tab = false),
    SPORTS("Sports"),
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SHOWS("Shows"),
}
