package com.taldeno.gameday.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Keeps a guide's programme times on the right clock.
 *
 * Every listing carries an epoch alongside its wall-clock string:
 *   - if any parseable string, read as UTC, differs from its epoch, the epochs are trusted as they are
 *   - otherwise the epochs are just the naive wall clock; with a configured zone the strings are read
 *     in that zone, without one a whole-hour offset is worked out from the first listing and the
 *     current time
 *   - if no single offset fits, the programmes are left untimed.
 */
object GuideClock {
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" only; Locale.ROOT keeps the parse the same whatever the device
     * locale is.
     */
    private val WALL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    /**
     * Candidate offsets are whole hours, so they are multiples of this.
     */
    private const val HOUR: Long = 3600

    /**
     * Maps a bouquet's raw listings onto programmes with epoch times. [id] is the configured zone,
     * if any. [now] is passed in so the check stays reproducible.
     */
    fun programmes(listings: List<GuideListing>, id: ZoneId?, now: Instant): List<Programme> {
        if (listings.isEmpty()) return emptyList()
        // At least one string disagrees with its epoch, or no string parses, so the epochs already
        // carry their zone and are passed through unchanged.
        if (!naive(listings)) return listings.map { Programme(it.title, it.startStamp, it.stopStamp) }
        // A configured zone wins over guessing. Each stamp is rebuilt from its own string, so
        // per-slot daylight-saving changes are honoured.
        if (id != null) return listings.map {
            Programme(it.title, inZone(it.startText, it.startStamp, id), inZone(it.endText, it.stopStamp, id))
        }

        // We don't know its zone, so work out the offset from the first listing against the current time.
        val offset = selfCheck(listings.first(), now.epochSecond)
        // A null here means either unusable first times or an ambiguous or absent fit. Both cases
        // drop all times instead of guessing.
        return if (offset != null) {
            listings.map { Programme(it.title, moved(it.startStamp, offset), moved(it.stopStamp, offset)) }
        } else {
            // No offset could be found; keep the titles, untimed.
            listings.map { Programme(it.title, 0L, 0L) }
        }
    }

    /**
     * True when every parseable start string, read as UTC, equals its epoch: the epochs are just the
     * wall clock and carry no zone. False when none parse or any of them differ.
     */
    internal fun naive(listings: List<GuideListing>): Boolean {
        // Listings whose start string is missing, blank or unparseable are ignored rather than
        // counted as disagreeing.
        val agreements = listings.mapNotNull { e -> wall(e.startText)?.let { it to e.startStamp } }
        // With nothing to compare, the epochs cannot be shown to be naive.
        if (agreements.isEmpty()) return false

        // A single mismatch makes the whole guide count as zoned.
        return agreements.all { (time, stamp) -> time.toEpochSecond(ZoneOffset.UTC) == stamp }
    }

    /** Reads a wall-clock string as a time in [id]. Keep the epoch we were given if we can't. */
    private fun inZone(wallText: String?, stamp: Long, id: ZoneId): Long {
        // Zero or negative is the "absent" sentinel and must stay as it is, not be turned into a
        // real instant.
        if (stamp <= 0) return stamp
        val time = wall(wallText) ?: return stamp
        // In an overlap the later offset is taken. A gap time is pushed forward by java.time's
        // ZonedDateTime rules.
        return time.atZone(id).withLaterOffsetAtOverlap().toEpochSecond()
    }

    /**
     * The offset to subtract from this guide's stamps so that [nowS] falls inside the first listing,
     * or null when that listing has no usable times or no single whole-hour offset fits.
     * 0 means [nowS] is already inside it.
     */
    internal fun selfCheck(first: GuideListing, nowS: Long): Long? {
        val start = first.startStamp
        val stop = first.stopStamp
        // Zero, negative or inverted slots give no interval for "now" to fall into.
        if (start <= 0 || stop <= start) return null
        // The exact 0 lets the caller subtract nothing.
        if (start <= nowS && nowS < stop) return 0

        // The real offset is the one that puts "now" inside the slot. Only when exactly one of the 27
        // candidates does so do we take it; otherwise we pick nothing.
        val inSlot = (-12..14).map { it * HOUR } .filter { offset -> nowS + offset in start until stop }
        // Example: start 36000, stop 39600, now 30000. Only +7200 gives 37200 inside the slot, so
        // 7200 is returned and the shifted slot 28800..32400 then holds 30000. Two or more fits
        // give null.
        return inSlot.singleOrNull()
    }

    /**
     * Null, blank and unparseable text all come back as null; a parse exception is never thrown.
     */
    private fun wall(text: String?): LocalDateTime? =
        text?.trim()?.ifEmpty { null }?.let { runCatching { LocalDateTime.parse(it, WALL) }.getOrNull() }

    /** Shifts [stamp] back by [by] seconds, keeping the "absent" sentinel as it was. */
    private fun moved(stamp: Long, by: Long): Long = if (stamp > 0) stamp - by else stamp
}
