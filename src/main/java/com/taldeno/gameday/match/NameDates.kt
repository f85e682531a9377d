/*
 * Pulls calendar dates out of an event name. parse either hands off to the legacy path or runs the
 * newer pipeline: ISO stamps first, then month-word dates on text with stamps and clock times
 * blanked, then numeric forms from EventStyles. Yearless month-and-day pairs resolve through
 * nearest. The result is de-duplicated and sorted.
 */
package com.taldeno.gameday.match

import com.taldeno.gameday.naming.DateOrder
import com.taldeno.gameday.naming.EventStyles
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** Dates spelled out in an event's name. Clock times are stripped before
 *  month/day matching, so a time's :00 can't read as a phantom day 0. */
object NameDates {
    fun parse(name: String, today: LocalDate, order: DateOrder = DateOrder.LEGACY): List<LocalDate> {
        // LEGACY is the default, so callers get the older behaviour unless they pass another
        // order.
        if (order == DateOrder.LEGACY) return legacy(name, today)
        val out = linkedSetOf<LocalDate>()
        val s = name.lowercase()
        // A stamp with nonzero seconds is only trusted within STALE_DAYS of today.
        for (m in ISO_STAMP.findAll(s)) {
            // Invalid fields such as month 13 make LocalDate.of throw, and the match is skipped.
            // Group 4 holds the seconds: a stamp ten days from today ending in :15 is dropped,
            // while the same stamp with :00 or no seconds is kept.
            runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }
                .getOrNull()?.let { day ->
                    if (m.groupValues[4].isEmpty() || m.groupValues[4] == "00" ||
                            abs(ChronoUnit.DAYS.between(today, day)) <= STALE_DAYS) out += day
                }
        }
        // Stamps are blanked before clocks, so a stamp's date and time are removed together and
        // neither is re-read as a day number.
        val dates = CLOCK.replace(ISO_STAMP.replace(s, " "), " ")
        for (m in DAY_MON_STRICT.findAll(dates)) nearest(m.groupValues[1].toInt(), month(m.groupValues[2]), today)?.let(out::add)
        for (m in MON_DAY_STRICT.findAll(dates)) nearest(m.groupValues[2].toInt(), month(m.groupValues[1]), today)?.let(out::add)
        // Numeric dates: EventStyles yields the readings the given order allows.
        for (n in EventStyles.numerics(name)) out += EventStyles.readings(n, order, today)
        // The linked set drops dates found by more than one pattern, and the output is ascending.
        return out.sorted()
    }

    private const val MON = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*"

    /**
     * Full words are cut to three letters, so sept and september both map to 9.
     */
    private fun month(word: String): Int = months.indexOf(word.take(3)) + 1

    /**
     * This path keeps duplicates, returns matches in pattern order, and does no clock stripping or
     * staleness check.
     */
    private fun legacy(s: String, today: LocalDate): List<LocalDate> {
        val lower = s.lowercase()
        val out = mutableListOf<LocalDate>()
        for (m in ISO.findAll(lower)) runCatching {
            out += LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }
        for (m in DAY_MON.findAll(lower)) nearest(m.groupValues[1].toInt(), months.indexOf(m.groupValues[2]) + 1, today)?.let(out::add)
        for (m in MON_DAY.findAll(lower)) nearest(m.groupValues[2].toInt(), months.indexOf(m.groupValues[1]) + 1, today)?.let(out::add)
        return out
    }

    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    private const val MONTH_WORD =
        "(jan|january|feb|february|mar|march|apr|april|may|jun|june|jul|july|" +
        "aug|august|sep|sept|september|oct|october|nov|november|dec|december)"

    /**
     * Inclusive window in days around today, applied to stamps whose seconds are nonzero.
     */
    private const val STALE_DAYS = 7L
    private val ISO = Regex("\\b(20\\d\\d)-(\\d{2})-(\\d{2})\\b")
    private val DAY_MON = Regex("\\b(\\d{1,2})(?:st|nd|rd|th)?\\s+$MON\\b")
    private val MON_DAY = Regex("\\b$MON\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b")
    private val CLOCK = Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b")
    private val DAY_MON_STRICT = Regex("\\b(\\d{1,2})(?:st|nd|rd|th)?\\s+$MONTH_WORD\\b")
    private val MON_DAY_STRICT = Regex("\\b$MONTH_WORD\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b")
    private val ISO_STAMP =
        Regex("\\b(20\\d\\d)-(\\d{2})-(\\d{2})(?:[ t]\\d{1,2}:\\d{2}(?::(\\d{2}))?)?\\b")

    /** Closest valid date to today among last, this and next year. */
    private fun nearest(day: Int, month: Int, today: LocalDate): LocalDate? =
        (today.year - 1..today.year + 1)
            .mapNotNull { runCatching { LocalDate.of(it, month, day) }.getOrNull() }
            .minByOrNull { abs(ChronoUnit.DAYS.between(today, it)) }
}
