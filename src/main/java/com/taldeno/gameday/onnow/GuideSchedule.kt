package com.taldeno.gameday.onnow

import kotlin.comparisons.maxOf
import kotlin.math.max
import kotlin.math.min

/**
 * The "should we fetch?" decision — a pure function of the stored [GuideState],
 * the clock, and facts the caller supplies (whether we have an index, when the
 * TV lists became ready). No I/O, no Android, so it's testable to the minute.
 */
object GuideSchedule {
    const val MIN = 60_000L
    const val HOUR = 3_600_000L
    const val DAY = 24 * HOUR

    const val EVERY = 12 * HOUR         // the steady cadence
    const val AHEAD = 10 * HOUR         // refresh this long before the reported window runs out
    const val JITTER_MIN = 30           // ± spread so boxes don't all ask at once
    val BACKOFF = listOf(30 * MIN, 2 * HOUR)   // after a failure: retry soon, later, then the steady cadence
    // With a reported window, never pull the next fetch in closer than this
    // after the anchor.
    const val MIN_GAP = 6 * HOUR
    const val MAX_TRIES = 4             // at most this many tries within a day
    const val NO_GUIDE_WAIT = DAY       // after "no guide" or a guide too big
    const val REFUSED_WAIT = 6 * HOUR   // after a refusal (429 or 403)
    const val OFF = 7 * DAY             // 403 on two different days within a week: parked a week
    const val FIRST_DELAY = MIN         // first-ever guide, a minute after the lists are ready

    // A guide request never starts within this of a stream opening: both share
    // the provider's connection.
    const val STREAM_GAP = 2 * MIN

    /** ±[JITTER_MIN] minutes, a deterministic spread of [base] (no RNG, testable). */
    fun jitter(base: Long): Long {
        // 61 slots give offsets -30..+30 minutes inclusive, one per slot.
        val span = (JITTER_MIN * 2 + 1).toLong()        // 61
        // Hashing whole minutes keeps the offset fixed for a given anchor; the multiply can go
        // negative on overflow, and so can the remainder.
        val off = ((base / MIN) * 2654435761L) % span
        // Folding by span again lifts a negative remainder into 0..60 before the shift to
        // -30..+30.
        return ((off + span) % span - JITTER_MIN) * MIN
    }

    /**
     * Epoch ms at which this box may next fetch, or null when [listsReadyAt] is 0
     * (TV lists not loaded yet — we don't know which channels we'd ask for).
     * [hasIndex] = whether we hold an index, so its reported window may pull the
     * next fetch in. [wanted] = a first-ever fetch should go right away.
     * [lastStreamStart] = when we last opened a stream (0 = never): a guide request
     * never starts inside [STREAM_GAP] of one. [guardUntil] = an extra floor.
     */
    fun nextAt(
        s: GuideState, now: Long, listsReadyAt: Long, hasIndex: Boolean,
        wanted: Boolean = false, lastStreamStart: Long = 0L, guardUntil: Long = 0L,
    ): Long? {
        // Zero or negative means the lists aren't ready: no time at all, rather than a guess.
        if (listsReadyAt <= 0) return null

        val base = when {
            // Failed recently: back off regardless of having an anchor.
            s.failures in 1..BACKOFF.size -> s.lastFailure + BACKOFF[s.failures - 1]
            // Nothing asked yet: right away when wanted, else a minute after
            // the lists are ready.
            s.lastAnswer == 0L && s.failures == 0 ->
                if (wanted) now else listsReadyAt + FIRST_DELAY
            // Steady: ~12 h from the last answer or failure, jittered. When we
            // know the window the server reported, fetch about [AHEAD] before it
            // runs out, but never sooner than [MIN_GAP] after the anchor.
            else -> {
                // The anchor is whichever came later, an answer or a failure, so a failure past
                // the backoff ladder still pushes the next fetch out.
                val anchor = max(s.lastAnswer, s.lastFailure)
                val due = anchor + EVERY + jitter(anchor)
                if (hasIndex && s.indexEnds > 0) {
                    // Example: anchor 0, indexEnds 14 h gives max(4 h, 6 h) = 6 h, earlier than
                    // ~12 h due. The reported window can only pull the fetch in, never push it
                    // out.
                    min(due, max(s.indexEnds - AHEAD, anchor + MIN_GAP))
                } else due
            }
        }

        // Every floor applies on top of base: refusal or quota wait, parking, and the caller's
        // guard.
        var wait = maxOf(base, s.waitUntil, s.offUntil, guardUntil)
        // Daily quota: no more than [MAX_TRIES] tries within a day.
        val recent = s.tries.filter { now - it < DAY }.sorted()
        if (recent.size >= MAX_TRIES) {
            // The oldest of the last MAX_TRIES recent tries must age a full day. With four tries
            // at 1, 2, 3 and 4 h, the next may start at 25 h.
            wait = max(wait, recent[recent.size - MAX_TRIES] + DAY)
        }
        // The live stream gets the connection first.
        return if (lastStreamStart > 0) max(wait, lastStreamStart + STREAM_GAP) else wait
    }

    /**
     * Record one attempt's [outcome]: the new state. A 403 that follows a 403 from
     * a different day within a week parks us for [OFF].
     * [ends] = the window end this attempt's index reported (used for NEW_INDEX);
     * defaults to the stored [GuideState.indexEnds].
     */
    fun after(s: GuideState, outcome: GuideOutcome, now: Long, today: Long, ends: Long = s.indexEnds): GuideState {
        // Only the last MAX_TRIES tries within a day are kept, enough for the quota check in
        // nextAt.
        val tries = (s.tries.filter { now - it < DAY } + now).takeLast(MAX_TRIES)
        return when (outcome) {
            // An answer resets backoff and any wait; UNCHANGED keeps the old window end.
            GuideOutcome.NEW_INDEX, GuideOutcome.UNCHANGED -> s.copy(
                lastAnswer = now, tries = tries, failures = 0, lastFailure = 0,
                waitUntil = 0, noGuide = false,
                indexEnds = if (outcome == GuideOutcome.NEW_INDEX) ends else s.indexEnds,
            )
            GuideOutcome.NO_GUIDE, GuideOutcome.TOO_BIG -> s.copy(
                lastAnswer = now, tries = tries, failures = 0, lastFailure = 0,
                waitUntil = now + NO_GUIDE_WAIT, noGuide = true,
                // The last reported window is kept.
            )
            // A 429 leaves the anchor, failures and 403 memory as they are.
            GuideOutcome.REFUSED_429 -> s.copy(tries = tries, waitUntil = now + REFUSED_WAIT)
            GuideOutcome.REFUSED_403 -> when {
                // A second 403 on a different day within a week: park for [OFF].
                s.refusedDay >= 0 && s.refusedDay != today && now - s.refusedAt < OFF ->
                    s.copy(
                        tries = tries, waitUntil = now + REFUSED_WAIT,
                        refusedDay = -1, refusedAt = 0, offUntil = now + OFF,
                    )
                else -> s.copy(tries = tries, waitUntil = now + REFUSED_WAIT, refusedDay = today, refusedAt = now)
            }
            // waitUntil is left alone, so an earlier refusal wait still holds.
            GuideOutcome.FAILED -> s.copy(
                tries = tries, failures = s.failures + 1, lastFailure = now,
            )
        }
    }

    /** True while the parking is still on: [GuideState.offUntil] not past. */
    fun isOff(s: GuideState, now: Long): Boolean = s.offUntil > now

    fun encode(s: GuideState): String {
        val head = listOf(
            s.lastAnswer, s.failures.toLong(), s.lastFailure, s.waitUntil,
            s.refusedDay, s.refusedAt, s.offUntil, if (s.noGuide) 1L else 0L,
            s.indexEnds,
        ).joinToString(",")
        // Nine comma-separated fields, a semicolon, then the tries; decode relies on this order.
        return "$head;${s.tries.joinToString(",")}"
    }

    fun decode(text: String?): GuideState {
        if (text.isNullOrBlank()) return GuideState()
        val parts = text.split(';', limit = 2)
        // Any field that isn't a number discards the whole state.
        val nums = parts[0].split(',').map { it.toLongOrNull() ?: return GuideState() }
        if (nums.size < 9) return GuideState()   // older, shorter shapes: start clean
        return GuideState(
            lastAnswer = nums[0], failures = nums[1].toInt(), lastFailure = nums[2],
            waitUntil = nums[3], refusedDay = nums[4], refusedAt = nums[5],
            offUntil = nums[6], noGuide = nums[7] == 1L, indexEnds = nums[8],
            tries = parts.getOrElse(1) { "" }.split(',').mapNotNull { it.toLongOrNull() },
        )
    }
}
