package com.taldeno.gameday.catchup

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * Tracks the catch-up request being played and turns remote presses into
 * an in-place seek, a reload from the archive's minute grid, or a return
 * to live.
 */
data class TimeshiftCursor(
    val request: TimeshiftRequest,
    val archiveDays: Int,
    val end: Instant? = null,
    val seekable: Boolean = true,
    val pendingFrom: Instant? = null,
    val pendingMs: Long = 0,
    val lastPressAt: Long = 0,
    val lastRequestAt: Long = 0,
) {
    /**
     * Streams that cannot seek move in whole minutes, matching the reload grid.
     */
    val stepMs get() = if (seekable) STEP_MS else MINUTE_STEP_MS

    /** Where the viewer is taking it. */
    val pendingTarget: Instant? get() = pendingFrom?.plusMillis(pendingMs)

    fun position(offsetMs: Long): Instant =
        request.start.plusMillis(offsetMs.coerceAtLeast(0))

    /**
     * Fold the next press into the pending target, anchoring it to the
     * viewer's current position on the first press.
     */
    fun press(deltaMs: Long, playedMs: Long, uptime: Long): TimeshiftCursor = copy(
        pendingFrom = pendingFrom ?: position(playedMs),
        pendingMs = pendingMs + deltaMs,
        lastPressAt = uptime,
    )

    /** When the press gathering is over and the player may load. */
    fun dueAt(): Long = maxOf(lastPressAt + GATHER_MS, lastRequestAt + MIN_GAP_MS)

    /** Turn the gathered presses into the move they add up to. */
    fun commit(now: Instant, uptime: Long): CursorMove {
        val from = pendingFrom ?: return CursorMove.Stay(this)
        val settled = copy(pendingFrom = null, pendingMs = 0)
        // Presses that cancel out clear the pending state without any move.
        if (pendingMs == 0L) return CursorMove.Stay(settled)
        var target = from.plusMillis(pendingMs)
        // Inside the live edge means live.
        if (pendingMs > 0 && target > now.minusMillis(LIVE_EDGE_MS)) return CursorMove.Live
        // Clamp before the seek test, so a press past the archive depth lands on the oldest
        // openable minute.
        val floor = settled.earliest(now)
        if (target < floor) {
            // Already resting at the wall: stay instead of reloading it.
            if (from < floor.plusMillis(stepMs)) return CursorMove.Stay(settled)
            target = floor
        }
        // Inside the loaded request: seek in place instead of reloading.
        if (seekable && target >= request.start && target < request.end.minusMillis(WINDOW_END_MARGIN_MS)) {
            // A seek counts as a request, so MIN_GAP_MS spaces it from the next reload.
            return CursorMove.Seek(settled.copy(lastRequestAt = uptime), target.toEpochMilli() - request.start.toEpochMilli())
        }
        return CursorMove.Load(settled.next(target, now, uptime))
    }

    /** Catch-up dropped the link: reopen a little behind the point. */
    fun reconnect(offsetMs: Long, now: Instant, uptime: Long): TimeshiftCursor {
        // Ten seconds back, but never before the archive floor.
        val target = maxOf(position(offsetMs).minusMillis(RECONNECT_BACK_MS), earliest(now))
        val settled = copy(pendingFrom = null, pendingMs = 0)
        // Reload the same start with fresh minutes and seek in, keeping the request start stable.
        if (seekable && target >= request.start) {
            return settled.copy(
                request = TimeshiftRequest(
                    request.start, minutesFor(request.start, now, end, archiveDays),
                    request.seq + 1, target.toEpochMilli() - request.start.toEpochMilli(),
                ),
                lastRequestAt = uptime,
            )
        }
        return settled.next(target, now, uptime)
    }

    /** The oldest instant the archive can still open at `now`. */
    fun earliest(now: Instant): Instant =
        ceilMinute(now.minus(archiveDays.toLong(), ChronoUnit.DAYS).plusMillis(EARLIEST_MARGIN_MS))

    /** Decide what follows when a catch-up stream ends. */
    fun onEnded(offsetMs: Long, now: Instant, uptime: Long): CatchUpEnd {
        val playheadEnd = position(offsetMs)
        // Ending within three minutes of now is treated as having caught up to live.
        if (playheadEnd >= now.minusMillis(END_LIVE_MS)) return CatchUpEnd.Live
        // The loaded minutes ran out before the programme's end: roll on.
        val streamEnd = offsetMs >= request.minutes * MINUTE_STEP_MS - END_SLACK_MS &&
            (end == null || playheadEnd < end)
        // Otherwise playback stopped early or passed the programme end, so the recording is over.
        if (!streamEnd) return CatchUpEnd.RecordingEnds
        return CatchUpEnd.Roll(copy(pendingFrom = null, pendingMs = 0).next(playheadEnd, now, uptime))
    }

    private fun next(target: Instant, now: Instant, uptime: Long): TimeshiftCursor {
        val floored = floorMinute(target)
        // Non-seekable streams start at the minute boundary, dropping the remainder.
        val seek = if (seekable) target.toEpochMilli() - floored.toEpochMilli() else 0L
        return copy(
            request = TimeshiftRequest(floored, minutesFor(floored, now, end, archiveDays), request.seq + 1, seek),
            lastRequestAt = uptime,
        )
    }

    companion object {
        const val STEP_MS = 30_000L
        const val MINUTE_STEP_MS = 60_000L
        const val LIVE_EDGE_MS = 120_000L
        const val END_SLACK_MS = 60_000L
        const val END_LIVE_MS = 180_000L
        const val EARLIEST_MARGIN_MS = 5 * 60_000L
        // Seeks stop this far before the end of the loaded request.
        const val WINDOW_END_MARGIN_MS = 15_000L
        const val RECONNECT_BACK_MS = 10_000L
        const val BIG_STEP_MS = 5 * 60_000L
        // All held presses collapse into one retune; MIN_GAP spaces retunes.
        const val GATHER_MS = 900L
        const val MIN_GAP_MS = 2_000L

        fun start(
            from: Instant, now: Instant, archiveDays: Int, uptime: Long,
            end: Instant? = null, seekable: Boolean = true,
        ): TimeshiftCursor {
            val floored = floorMinute(from)
            return TimeshiftCursor(
                TimeshiftRequest(floored, minutesFor(floored, now, end, archiveDays), 1),
                archiveDays, end, seekable,
                lastRequestAt = uptime,
            )
        }

        /** Minutes to request from `start`: up to an already-passed `end`
         * (rounded up), otherwise up to `now`, clamped to the archive depth. */
        fun minutesFor(start: Instant, now: Instant, end: Instant?, archiveDays: Int): Int {
            // An end still in the future bounds nothing; the request runs to now.
            val bounded = end?.takeIf { it <= now }
            val seconds = if (bounded != null) {
                (bounded.epochSecond - start.epochSecond) + 59
            } else {
                now.epochSecond - start.epochSecond
            }
            // At least one minute, at most the archive depth in minutes (1440 per day).
            return (seconds / 60).coerceIn(1, max(1, archiveDays * 1440).toLong()).toInt()
        }

        fun floorMinute(t: Instant): Instant = t.truncatedTo(ChronoUnit.MINUTES)

        fun ceilMinute(t: Instant): Instant {
            val floored = floorMinute(t)
            return if (floored < t) floored.plusSeconds(60) else floored
        }
    }
}
