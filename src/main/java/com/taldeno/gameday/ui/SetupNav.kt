package com.taldeno.gameday.ui

/** The setup screen's keypad follows the visible grid, not the button
 * insertion order. With a multi-column flow the final action is on the
 * last row, so Down must enter the action bar from every cell in that
 * bottom row.
 */
internal object SetupNav {
    /**
     * True for the last `columns` indices. Example: count 7, columns 3 gives indices 4, 5 and 6.
     */
    fun downToBar(index: Int, count: Int, columns: Int): Boolean =
        index in 0 until count && index + columns >= count
}
