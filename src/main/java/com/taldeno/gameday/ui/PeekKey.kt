package com.taldeno.gameday.ui

/** What a key press means while a [Peek] may be open. */
enum class PeekKey { UP, DOWN, OK, BACK, OTHER }
