package com.taldeno.gameday.catchup

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object CatchUp {

    /**
     * Prefers the variant already playing, so a restart stays on the same stream; otherwise falls
     * back to the first variant that has any archive.
     */
    fun archiveCopy(variants: List<LiveChannel>, playingId: Long): LiveChannel? =
        variants.firstOrNull { it.id == playingId && it.archiveDays > 0 }
            ?: variants.firstOrNull { it.archiveDays > 0 }

    fun inWindow(start: Instant, archiveDays: Int, now: Instant): Boolean {
        // No archive days means no window at all.
        if (archiveDays <= 0) return false
        // Example: archiveDays = 1 and now = 12:00 accept starts from 12:05 the previous day up to
        // 11:57 today. The 5-minute inset keeps starts away from the oldest edge of the archive.
        val from = now.minus(archiveDays.toLong(), ChronoUnit.DAYS)
        val until = now.minusMillis(MIN_BEHIND_MS)
        return start >= from.plusMillis(300_000) && start <= until
    }

    /**
     * The restart offer, or null when there is no fresh, in-window, real title.
     * Uses the same [restartCheck] as every other restart view.
     */
    fun restartOption(
        variants: List<LiveChannel>,
        playingId: Long,
        programme: Programme?,
        now: Instant,
    ): RestartOption? = restartCheck(archiveCopy(variants, playingId), programme, now).option

    /**
     * The complete restart decision, including why it failed. Instant
     * comparisons only; zone-free.
     */
    fun restartCheck(
        archive: LiveChannel?,
        p: Programme?,
        now: Instant,
    ): RestartCheck {
        // Checks run in a fixed order, and the first failure names the reason, so the most basic
        // gap is reported first.
        if (archive == null || archive.archiveDays <= 0) {
            return RestartCheck(null, RestartReason.NO_ARCHIVE_COPY)
        }
        // A start of zero or less, or a blank title, is treated as having no usable guide entry.
        if (p == null || p.start <= 0 || p.title.isBlank()) {
            return RestartCheck(null, RestartReason.NO_GUIDE)
        }
        // Already over: nothing left to watch, so a restart would be a dead end.
        if (p.stop in 1..now.epochSecond) {
            return RestartCheck(null, RestartReason.ENDED)
        }
        val start = Instant.ofEpochSecond(p.start)
        // Checked before the window so a programme that has only just started reports TOO_NEW, not
        // OUTSIDE_WINDOW; inWindow would reject it either way.
        if (start > now.minusMillis(MIN_BEHIND_MS)) {
            return RestartCheck(null, RestartReason.TOO_NEW)
        }
        if (!inWindow(start, archive.archiveDays, now)) {
            return RestartCheck(null, RestartReason.OUTSIDE_WINDOW)
        }
        return RestartCheck(
            RestartOption(
                streamId = archive.id,
                archiveDays = archive.archiveDays,
                title = p.title.trim(),
                start = start,
            ),
            RestartReason.OK,
        )
    }

    /**
     * Turns a decision into the zone-dependent item, or null.
     *
     * KNOWN gives an enabled item; UNKNOWN/FETCHING give a disabled one.
     * NONE offers no restart at all.
     */
    fun restartItem(check: RestartCheck, zone: ZoneState): RestartItem? {
        // Without an option there is no item, whatever the zone state.
        val option = check.option ?: return null
        return when (zone) {
            ZoneState.KNOWN -> RestartItem(option, ready = true)
            ZoneState.NONE -> null
            ZoneState.UNKNOWN, ZoneState.FETCHING -> RestartItem(option, ready = false)
        }
    }

    /** The reason that actually gates the offer — `no-zone` only when zone is the cause. */
    fun reasonWord(check: RestartCheck, zone: ZoneState): String =
        if (check.reason == RestartReason.OK && zone != ZoneState.KNOWN) "no-zone"
        else check.reason.word

    /**
     * The one RESTART line, built from the same decision as the restart offer.
     */
    fun restartLogLine(
        entry: String,
        archive: LiveChannel?,
        zone: ZoneState,
        serverZone: ZoneId?,
        p: Programme?,
        check: RestartCheck,
        local: ZoneId = ZoneId.systemDefault(),
    ): String {
        val zoneWord = when (zone) {
            // A KNOWN state with no server zone still logs "unknown".
            ZoneState.KNOWN -> serverZone?.id ?: "unknown"
            ZoneState.NONE -> "unknown"
            ZoneState.UNKNOWN -> "unknown"
            ZoneState.FETCHING -> "fetching"
        }
        // A missing or blank title logs as "?" so the line keeps its fields.
        val title = p?.title?.trim().orEmpty().ifEmpty { "?" }
        val started = if (p != null && p.start > 0) {
            Instant.ofEpochSecond(p.start).atZone(local).format(HH_MM)
        } else "?"
        return "RESTART check: entry=$entry archiveCopy=${archive?.id ?: "none"} " +
            "days=${archive?.archiveDays ?: 0} zone=$zoneWord now=$title started=$started " +
            "reason=${reasonWord(check, zone)}"
    }

    /**
     * The unit for the skip and rewind buttons: whole minutes when the
     * step is minute-aligned ("5 min"), seconds only when it is not ("30 s").
     */
    fun stepWords(ms: Long): String =
        if (ms % 60_000 == 0L) "${ms / 60_000} min" else "${ms / 1_000} s"

    /** "1:13" / "0:12" under an hour, "1:02:09" past it. */
    fun clock(ms: Long): String {
        // Negative input clamps to "0:00". Example: 3729000 ms is 1 h 2 min 9 s, giving "1:02:09".
        val total = ms.coerceAtLeast(0) / 1_000
        val h = total / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }

    /**
     * Where the viewer is in the recording, as a signed distance from a named
     * anchor — "58:01 from the start".
     */
    fun where(position: Instant, origin: Instant, from: String = "the start"): String {
        val d = position.toEpochMilli() - origin.toEpochMilli()
        // The sign becomes a word, so the clock value is always non-negative.
        return if (d >= 0) "${clock(d)} from $from" else "${clock(-d)} before $from"
    }

    /** Whole minutes behind live, floored. */
    fun behind(position: Instant, now: Instant): String {
        // A position ahead of now clamps to 0. Example: 125 minutes gives "2 h 05 min behind
        // live".
        val mins = ((now.toEpochMilli() - position.toEpochMilli()) / 60_000).coerceAtLeast(0)
        return if (mins >= 60) String.format(Locale.ROOT, "%d h %02d min behind live", mins / 60, mins % 60)
        else "$mins min behind live"
    }

    // Zero-padded wall-clock time for the log line.
    private val HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    /** A horizon that keeps the recording behind live by a margin. */
    const val MIN_BEHIND_MS = 3 * 60_000L
}
