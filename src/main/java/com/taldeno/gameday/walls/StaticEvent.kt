package com.taldeno.gameday.walls

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * A hand-authored event card. One card is one event; a multi-day event runs
 * from [startDay] through [endDay] as the same card.
 */
@Serializable
data class StaticEvent(
    val id: String,
    val wall: String,          // key into KINDS: court | golf | pit
    val name: String,
    val tier: String = "",
    val venue: String = "",
    val start: String,         // first day, yyyy-MM-dd
    val end: String,           // last day, yyyy-MM-dd
    val firstBall: String? = null, // event's first hit, ISO-8601 instant
    val tz: String = "UTC",    // the venue's zone, for day-based times
    val tentative: Boolean = false,
    val timeTentative: Boolean = false,
) {
    /** Routes the card to its wall — null for unknown [wall] values. */
    val kind: WallKind? get() = KINDS[wall]

    /**
     * LocalDate.parse throws on anything but yyyy-MM-dd, and this parses again on each read; a bad
     * start or end fails startsAt and endsAt.
     */
    val startDay: LocalDate get() = LocalDate.parse(start)
    val endDay: LocalDate get() = LocalDate.parse(end)
    /**
     * An unknown or malformed tz falls back to UTC instead of throwing, so every day-based instant
     * below still resolves.
     */
    val zone: ZoneId get() = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.of("UTC"))

    /** The parsed [firstBall]; null when it is missing or unparseable. */
    val firstBallAt: Instant? get() = firstBall?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** The first hit when known, otherwise the start of [startDay] in [zone]. */
    val startsAt: Instant
        get() = firstBallAt ?: startDay.atStartOfDay(zone).toInstant()

    /** Start of the day after [endDay] in [zone]. */
    val endsAt: Instant get() = endDay.plusDays(1).atStartOfDay(zone).toInstant()

    /**
     * A wall value missing from KINDS leaves kind null, so adding a wall needs an entry here as
     * well as in WallKind.
     */
    companion object {
        /** Maps [wall] values to their wall kinds. */
        val KINDS: Map<String, WallKind> = mapOf(
            "court" to WallKind.COURT,
            "golf" to WallKind.GOLF,
            "pit" to WallKind.PIT,
        )
    }
}
