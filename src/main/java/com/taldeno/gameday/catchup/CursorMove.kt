package com.taldeno.gameday.catchup

/**
 * A pure description of where the scrub cursor should go in response to a
 * navigation command. Sealed so the host switches exhaustively.
 */
sealed interface CursorMove {
    /** Jump to the live edge: the cursor is dropped. */
    data object Live : CursorMove
    /** Seek to [playedMs] on the given cursor. */
    data class Seek(val cursor: TimeshiftCursor, val playedMs: Long) : CursorMove
    /** Load the given cursor. */
    data class Load(val cursor: TimeshiftCursor) : CursorMove
    /** Stay on the current cursor. */
    data class Stay(val cursor: TimeshiftCursor) : CursorMove
}
