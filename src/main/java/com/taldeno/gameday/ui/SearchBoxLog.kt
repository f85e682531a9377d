package com.taldeno.gameday.ui

import androidx.compose.ui.focus.FocusDirection

/**
 * The search boxes' diagnostic story. Pure message builders so plain
 * JVM tests pin the exact wording.
 */
object SearchBoxLog {
    /** Log tag for the search box lines. */
    const val TAG = "YagiSearch"

    /** How the lines name the keyboard's action key. */
    const val IME = "keyboard's action key"

    /**
     * "all selected" is added only when there is text to select.
     */
    fun opened(box: String, length: Int, selected: Boolean) =
        "$box box opened, text length $length" +
            if (selected && length > 0) ", all selected" else ""

    fun hasFocus(box: String) = "$box box has the focus"

    /** The box closed without ever getting the focus; say where focus is instead. */
    fun noFocus(box: String, where: String) =
        "$box box closed: never got the focus (focus is on: $where)"

    /**
     * results is the count showing when the box was asked for, not after typing.
     */
    fun askedFor(box: String, results: Int) =
        "$box box asked for, $results results showing"

    /**
     * why is free text from the caller, placed straight after the colon.
     */
    fun closed(box: String, why: String, length: Int) =
        "$box box closed: $why, text length $length"

    /** The Clear button: what had accumulated. */
    fun cleared(box: String, length: Int) =
        "$box box cleared with the Clear button, text length was $length"

    /** Names the key that left the box: an arrow, or Back when there is no move. */
    fun leaving(move: FocusDirection?) =
        move?.let { "arrow $it" } ?: "Back"

    /** Where focus went instead. */
    fun lostFocus(where: String) = "lost focus (focus is on: $where)"
}
