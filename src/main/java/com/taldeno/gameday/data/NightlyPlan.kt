/*
 * Decides when the nightly refresh runs and which lists it covers, and words the settings line
 * about the last run. due compares each list's saved time with its interval. delayMs finds the
 * next start time. settingsLine formats the last run relative to today.
 */
package com.taldeno.gameday.data

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** When the nightly run happens and which lists it refreshes. */
object NightlyPlan {
    /** The run starts in the hour after this local time, plus the caller's jitter. */
    private val START: LocalTime = LocalTime.of(3, 0)

    /** Saved VOD category lists older than this are refreshed. */
    private const val VOD_MS = 20L * 3600_000

    /** How old each list is; a missing VOD kind was never loaded and is left alone. */
    class Stamps(
        val kind: SourceKind,
        val channelsAt: Long,
        val vodAt: Map<VodKind, Long>,
        val vodStaleBefore: Long,
        val guideNextAt: Long?,
    )

    fun due(s: Stamps, now: Long): List<NightlyPart> = buildList {
        if (now - s.channelsAt >= RefreshCadence.every(s.kind)) add(NightlyPart.CHANNELS)
        /**
         * A kind missing from vodAt is never due. One saved before vodStaleBefore is due at once,
         * and one saved 21 hours ago is past the 20-hour limit.
         */
        fun vodDue(kind: VodKind) = s.vodAt[kind]?.let { it < s.vodStaleBefore || now - it >= VOD_MS } == true
        if (vodDue(VodKind.MOVIE)) add(NightlyPart.MOVIES)
        if (vodDue(VodKind.SERIES)) add(NightlyPart.SHOWS)
        /**
         * The guide is due once its scheduled next time has passed; null means no time is
         * scheduled.
         */
        if (s.guideNextAt != null && s.guideNextAt <= now) add(NightlyPart.GUIDE)
    }

    /** Milliseconds from [now] to the next night's start, [jitterMin] (0..119) minutes in. */
    fun delayMs(now: ZonedDateTime, jitterMin: Int): Long {
        // E.g. now 02:10 with jitter 45 gives 03:45 today, while now 04:00 gives 03:45 tomorrow.
        var at = now.with(START).truncatedTo(ChronoUnit.MINUTES).plusMinutes(jitterMin.toLong())
        if (!at.isAfter(now)) at = at.plusDays(1)
        return ChronoUnit.MILLIS.between(now, at)
    }

    /** The settings line: when the last night's run was, "· last …". */
    fun settingsLine(last: Long, now: Long, zone: ZoneId): String {
        if (last <= 0L) return "Lists refresh overnight"
        val at = Instant.ofEpochMilli(last).atZone(zone)
        // Counts calendar days in the given zone, so a run at 23:50 read at 00:10 shows as
        // "yesterday".
        val days = ChronoUnit.DAYS.between(at.toLocalDate(), Instant.ofEpochMilli(now).atZone(zone).toLocalDate())
        val day = when (days) {
            0L -> "today"
            1L -> "yesterday"
            else -> at.format(DAY)
        }
        return "Lists refresh overnight \u00b7 last $day ${at.format(TIME)}"
    }

    private val DAY = DateTimeFormatter.ofPattern("EEE d MMM")
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
}
