package com.taldeno.gameday.timeshift

/**
 * Pure decisions for pause and rewind: whether the local buffer is used, what kind of pause a press makes, what the
 * watchdog does about a stall, and what the pill and chip show.
 *
 * No Android type appears below; every position is a [Long] of milliseconds (or null where a value is unknown).
 */
object ShiftPolicy {

    enum class Fix { RECONNECT_RECORDER, NEXT_SEGMENT, LIVE, WAIT, RELOAD }

    enum class PauseKind { BUFFER, HOLD, STOP }

    /** The local buffer runs only with Pro, only when enabled, never for HLS or catch-up, and only within budget. */
    fun useBuffer(proUnlocked: Boolean, hls: Boolean, catchUp: Boolean, maxBytes: Long, knownBytesPerSecond: Long?, enabled: Boolean = true): Boolean =
        enabled && proUnlocked && !hls && !catchUp && BufferBudget.canStart(maxBytes, knownBytesPerSecond)

    /** Catch-up holds in place, a buffered stream pauses into the buffer, anything else stops. */
    fun pauseKind(buffer: Boolean, catchUp: Boolean): PauseKind = when {
        // Catch-up is checked first, so a catch-up stream holds in place even when the buffer is
        // also on.
        catchUp -> PauseKind.HOLD
        buffer -> PauseKind.BUFFER
        else -> PauseKind.STOP
    }

    /** The Pro line is shown once, on a stop pause, to a launched app without Pro. */
    fun proLine(kind: PauseKind, launched: Boolean, unlocked: Boolean, shownBefore: Boolean): Boolean =
        kind == PauseKind.STOP && launched && !unlocked && !shownBefore

    /** Shown after the "Paused" line on a stop pause. */
    const val PRO_LINE = "With Pro, Play/Pause picks up where you paused  ·  Settings › Account & Pro"

    /**
     * A dropped stream raises the pill at the edge or when within 5 s of live.
     */
    fun pillOnDrop(behindMs: Long, atEdge: Boolean = false): Boolean = atEdge || atLive(behindMs)

    /**
     * Picks the fix for a stalled player. The recorder state gives the base fix; off the edge a newer segment wins,
     * and a position behind live goes back to live unless a local fix already failed and the base fix is not a reload.
     */
    fun onWatchdog(behindMs: Long, recorder: RecorderState?, newerSegment: Boolean, atEdge: Boolean = false, localFixFailed: Boolean = false): Fix {
        var fix: Fix = when (recorder) {
            null, RecorderState.GAVE_UP, RecorderState.STOPPED -> Fix.RELOAD
            RecorderState.CONNECTING, RecorderState.WAITING -> Fix.WAIT
            else -> Fix.RECONNECT_RECORDER
        }
        // At the edge the base fix from the recorder state stands; a newer segment or the live
        // offset is ignored.
        if (!atEdge) {
            fix = when {
                newerSegment -> Fix.NEXT_SEGMENT
                // Behind live goes to live unless a local fix already failed with a non-reload
                // base; e.g. recorder CONNECTING, 30 s behind, localFixFailed gives WAIT, not
                // LIVE.
                !atLive(behindMs) && !(localFixFailed && fix != Fix.RELOAD) -> Fix.LIVE
                else -> fix
            }
        }
        return fix
    }

    /** The badge: "PAUSED" for any pause, the offset when behind live, nothing on live. */
    fun chip(kind: PauseKind?, behindMs: Long): String? = when {
        kind != null -> "PAUSED"
        !atLive(behindMs) -> minus(behindMs)
        else -> null
    }

    /**
     * && binds tighter than ||, so this is (a pause other than HOLD) or still inside the recent
     * window.
     */
    fun pillUp(kind: PauseKind?, now: Long, recentlyUntil: Long): Boolean =
        kind != null && kind != PauseKind.HOLD || now < recentlyUntil

    /**
     * The pill for the current state. [goingTo] is the offset a pending move is heading to. A [PauseKind.HOLD] draws
     * no pill, and neither does live with nothing pending.
     */
    fun pill(kind: PauseKind?, behindMs: Long, goingTo: Long?, full: Boolean, proLine: Boolean): Pill? {
        val tag = when {
            kind != null -> "PAUSED"
            atLive(behindMs) -> "LIVE"
            else -> minus(behindMs)
        }
        val target = goingTo?.let { if (atLive(it)) "live" else minus(it) }
        return when {
            // HOLD is tested before anything else, so no pill is drawn even with a pending move.
            kind == PauseKind.HOLD -> null
            kind == PauseKind.STOP -> Pill(tag, "Paused  ·  Play/Pause goes back to live", if (proLine) PRO_LINE else null, bar = false)
            kind == PauseKind.BUFFER && full -> Pill(tag, "Paused  ·  buffer full, live stream closed to free your connection", FULL_HINT, target)
            kind == PauseKind.BUFFER -> Pill(tag, if (atLive(behindMs)) "Paused" else "Paused  ·  " + clock(behindMs) + " behind live", HINT, target)
            // Without a pause, a pill appears only when a move is pending or the position is
            // behind live.
            target != null || !atLive(behindMs) -> Pill(tag, if (atLive(behindMs)) "Live" else clock(behindMs) + " behind live", HINT, target)
            else -> null
        }
    }

    fun clock(ms: Long): String {
        // Rounds to the nearest second and treats negatives as zero: 1499 ms gives "0:01", 1500 ms
        // gives "0:02", 3 600 000 ms gives "1:00:00".
        val total = (ms.coerceAtLeast(0) + 500) / 1000
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
        else "%d:%02d".format(total / 60, total % 60)
    }

    /**
     * The prefix is the Unicode minus sign, not an ASCII hyphen.
     */
    fun minus(ms: Long): String = "−" + clock(ms)

    const val HINT = "Left/Right 10 s  ·  Rewind/Fast-forward 1 min  ·  Right past the end for live  ·  OK menu"
    const val FULL_HINT = "Play/Pause carries on  ·  OK menu for live"
    const val PILL_AFTER_MS = 5000L

    /**
     * Anything under 5 s behind counts as live, so 4999 ms shows "LIVE" and no offset.
     */
    fun atLive(behindMs: Long): Boolean = behindMs < 5000L

    data class Pill(
        val tag: String,
        val line: String,
        val hint: String?,
        // the offset a pending move is heading to, if any
        val goingTo: String? = null,
        val bar: Boolean = true,
    )
}
