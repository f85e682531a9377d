package com.taldeno.gameday.catchup

/** What one rolled segment leads to next. */
sealed interface CatchUpEnd {
    /** The recording ran out. */
    data object RecordingEnds : CatchUpEnd

    /** Back to live. */
    data object Live : CatchUpEnd

    /**
     * Continue with another segment at this cursor.
     */
    data class Roll(val cursor: TimeshiftCursor) : CatchUpEnd
}
