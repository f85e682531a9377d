package com.taldeno.gameday.ui

/** The state glyphs that can be drawn. */
enum class Mark { PLAY, PAUSE, CHECK, RELOAD, UP, DOWN, DOT, PIN, CROSS, RING, ARROW, CHEVRON, STAR, LEFT_RIGHT, CC }
