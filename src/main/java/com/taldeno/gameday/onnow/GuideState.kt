package com.taldeno.gameday.onnow

/**
 * The schedule's memory. A pure value — no Android, no I/O — so the ladder that
 * reads it ([GuideSchedule]) is a function of plain numbers, testable to the
 * minute. [GuideSchedule.encode]/[GuideSchedule.decode] store and restore it;
 * everything in here is epoch-ms longs (plus the refusal's epoch-day).
 *
 * [lastAnswer] is the anchor the steady cadence counts from:
 *  - success ([GuideOutcome.NEW_INDEX] / [GuideOutcome.UNCHANGED]) moves it to
 *    now and clears [failures];
 *  - [GuideOutcome.NO_GUIDE] / [GuideOutcome.TOO_BIG] move it too, set [noGuide]
 *    and wait a day;
 *  - a transport failure ([GuideOutcome.FAILED]) leaves it alone and counts
 *    toward backoff;
 *  - a refusal (403 or 429) leaves it alone and sets a wait.
 */
data class GuideState(
    val lastAnswer: Long = 0,          // anchor: last time the guide answered
    val tries: List<Long> = emptyList(),
    val failures: Int = 0,
    val lastFailure: Long = 0,
    val waitUntil: Long = 0,           // soonest next attempt (quota / refusal wait)
    val refusedDay: Long = -1,         // epoch-day of the last 403 (-1 = none)
    val refusedAt: Long = 0,           // when that 403 landed
    val offUntil: Long = 0,            // parked until this: one week after a second 403 on another day
    val noGuide: Boolean = false,      // the last answer was "no guide" (or one too big)
    val indexEnds: Long = 0,           // the window end the server last reported (epoch ms; 0 = unknown)
)
