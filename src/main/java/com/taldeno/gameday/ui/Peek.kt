package com.taldeno.gameday.ui

/**
 * A channel held on screen during a flip. [index] previews; [movedAt] is when it last
 * moved. The change commits 1500 ms after the last move.
 */
data class Peek(val index: Int, val movedAt: Long) {

    /**
     * Computed on each read, so a new move pushes the commit back; a move at 2000 commits at 3500.
     */
    val commitAt: Long get() = movedAt + 1500L
}
