package com.taldeno.gameday.ui

/**
 * Which part of the TV screen D-pad focus is trapped in.
 */
enum class TvFocus { RAIL, LIST }
