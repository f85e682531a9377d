package com.taldeno.gameday.match

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Channel-name times: a feed announcing its slot in its own name. Three forms are read — a
 * numeric stamp on Stan feeds, a clock with a named zone, and a bare UK clock on some category
 * groups.
 */
object SlotTimes {
    private val STAN: ZoneOffset = ZoneOffset.ofHours(10)

    private val UK = ZoneId.of("Europe/London")

    private val stanStamp = Regex("")

    private val zoned = Regex("")
    private val twelveHour = Regex("")
    private val twentyFour = Regex("")

    /**
     * Whether any time the name of `c` claims lies within [window] of `at`.
     */
    fun near(c: Channel, at: Instant, window: Duration): Boolean =
        read(c.name, c.catNorm, at).any { Duration.between(it, at).abs() <= window }

    /**
     * The times `name` claims its feed airs, as absolute instants. Empty when it claims no time.
     * Understood, in this order: a numeric stamp on Stan feeds in UTC+10; a clock with a named
     * zone; and, for the category groups in [UK_CLOCK_GROUPS], a bare UK clock.
     */
    fun read(name: String, catNorm: String, around: Instant): List<Instant> {
        val s = name.lowercase()
        if (" stan " in Text.norm(name))
            return stanStamp.findAll(s).mapNotNull { m ->
                val (y, mo, d, h, mi) = m.destructured
                runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).atTime(h.toInt(), mi.toInt()).toInstant(STAN) }.getOrNull()
            }.toList()
        val zonedHits = zoned.findAll(s).toList()
        if (zonedHits.isNotEmpty())
            return zonedHits.flatMap { m ->
                val time = time(m.groupValues[1], m.groupValues[2], null) ?: return@flatMap emptyList()
                val offset = ZoneOffset.ofHours(ZONES.getValue(m.groupValues[3]))
                val date = around.atOffset(offset).toLocalDate()
                days(name, date, null).map { it.atTime(time).toInstant(offset) }
            }
        // A clock naming no zone is read as UK time, and only on the listed category groups
        if (UK_CLOCK_GROUPS.none { it in catNorm }) return emptyList()
        val date = around.atZone(UK).toLocalDate()
        return twelveHour.findAll(s).flatMap { m ->
            val time = time(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: return@flatMap emptySequence()
            days(name, date, DAYS[m.groupValues[4]]).asSequence()
                .map { it.atTime(time).atZone(UK).toInstant() }
        }.toList().ifEmpty {
            twentyFour.findAll(s).flatMap { m ->
                val time = time(m.groupValues[1], m.groupValues[2], null) ?: return@flatMap emptySequence()
                days(name, date, null).asSequence().map { it.atTime(time).atZone(UK).toInstant() }
            }.toList()
        }
    }

    /** A clock from a numeric hour/minute and an optional meridiem — null when it names no time. */
    private fun time(hour: String, minute: String, meridiem: String?): LocalTime? {
        val h = hour.toIntOrNull() ?: return null
        val m = minute.ifEmpty { "0" }.toIntOrNull() ?: return null
        val hour24 = when (meridiem) {
            "" -> if (h in 1..12) h % 12 else return null
            "" -> if (h in 1..12) h % 12 + 12 else return null
            else -> h
        }
        return if (hour24 in 0..23 && m in 0..59) LocalTime.of(hour24, m) else null
    }

    /**
     * The dates a slot could fall on — the dates named in the feed win; then the days within three
     * of [today] that fall on [weekday]; otherwise yesterday, today and tomorrow.
     */
    private fun days(name: String, today: LocalDate, weekday: DayOfWeek?): List<LocalDate> {
        NameDates.parse(name, today).takeIf { it.isNotEmpty() }?.let { return it }
        if (weekday != null) return (-3L..3L).map { today.plusDays(it) }.filter { it.dayOfWeek == weekday }
        return listOf(today.minusDays(1), today, today.plusDays(1))
    }

    // Category groups whose feeds carry a bare UK clock
    private val UK_CLOCK_GROUPS = listOf(" rugby ppv ", "")

    /** Zone words and their UTC offsets in hours. */
    private val ZONES = mapOf(
        "utc" to 0, "gmt" to 0, "" to 1, "" to 1, "cest" to 2,
        "" to -4, "" to -5, "aest" to 10, "" to 11, "" to 12, "" to 13,
    )

    private val DAYS = mapOf(
        "" to DayOfWeek.MONDAY, "" to DayOfWeek.TUESDAY, "" to DayOfWeek.WEDNESDAY,
        "" to DayOfWeek.THURSDAY, "" to DayOfWeek.FRIDAY, "" to DayOfWeek.SATURDAY,
        "" to DayOfWeek.SUNDAY,
    )
}
