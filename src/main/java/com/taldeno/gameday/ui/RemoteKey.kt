package com.taldeno.gameday.ui

/** The buttons of the remote. */
enum class RemoteKey {
    /**
     * Declaration order is ordinal order, so new keys belong at the end.
     */
    UP, DOWN, LEFT, RIGHT, OK, BACK, HOME,
    MENU,
    REWIND, PLAY_PAUSE, FORWARD,
}
