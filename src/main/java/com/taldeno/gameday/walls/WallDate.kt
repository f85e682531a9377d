package com.taldeno.gameday.walls

import com.taldeno.gameday.match.League
import java.time.Instant
import java.time.LocalDate

/**
 * One date on a wall: a live moment, or a coming one.
 */
data class WallDate(
    val id: String,
    val kind: WallKind,
    /** The event's own name; the row title. */
    val name: String,
    /**
     * The row's qualifier. Empty means nothing worth saying.
     */
    val detail: String,
    /** The start instant. */
    val start: Instant,
    /** Whether [start] is a time of day rather than a day slot. */
    val timed: Boolean,
    /** The calendar day the row sits on. */
    val day: LocalDate,
    /** The end instant, if known. */
    val end: Instant? = null,
    /** The date is only expected; printed lines say so. */
    val tentative: Boolean = false,
    /** The date is live right now. */
    val live: Boolean = false,
    /** The league, when the row has one. */
    val league: League? = null,
    val headline: Boolean = false,
    /** The session name, when the row has one. */
    val session: String? = null,
    /** The session's own instant, when it differs from [start]. */
    val sessionAt: Instant? = null,
    /** The time is rough; a printed court row reads it "expected". */
    val roughTime: Boolean = false,
) {
    /** The session's instant if set, else [start]. */
    val at: Instant get() = sessionAt ?: start
}
