package com.taldeno.gameday.ui

/** Icons the settings screen can draw. */
enum class SettingsIcon {
    /**
     * Declaration order is ordinal order, so new icons belong at the end.
     */
    SLIDERS,
    BALL,
    TV,
    PLAY_BOX,
    CAPTIONS,
    PHONE,
    PERSON,
    HELP,
    KEYBOARD,
    SLOTS,
    PLAY,
    POSTER,
    EPISODES,
}
