package com.taldeno.gameday.hopper

/**
 * The keys the scoreboard logic understands, independent of android.view.KeyEvent.
 */
enum class NavKey { LEFT, RIGHT, UP, DOWN, OK, MENU, BACK, OTHER }
