package com.taldeno.gameday.walls

import com.taldeno.gameday.match.League
import java.time.LocalDate
import java.time.ZoneId

object WallReminders {
    /**
     * Id of the reminder that covers every date of a panel, or null where a
     * panel has none.
     */
    fun everyId(kind: WallKind): String? = when (kind) {
        WallKind.PIT      -> "f1"
        WallKind.SUNDAY   -> "nfl"
        WallKind.MATCHDAY -> "md"
        else              -> null
    }

    fun everyLabel(kind: WallKind): String? = when (kind) {
        WallKind.PIT      -> "Every Grand Prix"
        WallKind.SUNDAY   -> "Every NFL Sunday"
        WallKind.MATCHDAY -> "Every matchday"
        else              -> null
    }

    /** A reminder for one date. */
    fun of(d: WallDate) = Reminder(
        id = d.id,
        kind = d.kind,
        name = d.name,
        start = d.start.toEpochMilli(),
        timed = d.timed,
        day = d.day.toString(),
    )

    fun every(kind: WallKind): Reminder? = everyId(kind)?.let {
        // The label cannot be null here because everyLabel covers the same kinds as everyId.
        Reminder(id = it, kind = kind, name = everyLabel(kind)!!, start = 0L, timed = false, day = "", every = true)
    }

    /** The day a reminder is for: a timed one in the given zone, an all-day
     *  one from its stored day, or null when that cannot be parsed. */
    fun dayOf(r: Reminder, zone: ZoneId): LocalDate? =
        if (r.timed) java.time.Instant.ofEpochMilli(r.start).atZone(zone).toLocalDate()
        else runCatching { LocalDate.parse(r.day) }.getOrNull()

    private fun dayOf(d: WallDate, zone: ZoneId): LocalDate =
        if (d.timed) d.start.atZone(zone).toLocalDate() else d.day

    /**
     * Which reminder is due today, skipping those already shown today.
     *
     * A date is due when this device's zone puts it on today, or when it is
     * on air.
     */
    fun due(reminders: Reminders, plans: List<WallPlan>, now: java.time.Instant, zone: ZoneId): DueReminder? {
        val today = now.atZone(zone).toLocalDate()
        // The shown list only counts on the day it was recorded for; on a new day it resets, so
        // each reminder can come back once per day.
        val shown = if (reminders.shownOn == today.toString()) reminders.shown.toSet() else emptySet()

        return reminders.list
            .filterNot { it.id in shown }
            .mapNotNull { r ->
                val plan = plans.firstOrNull { it.kind == r.kind }
                val candidates = plan?.let { it.live + it.upcoming }.orEmpty()

                if (r.every) {
                    // Any date of this kind airing today, or on air, makes it due.
                    val d = candidates.firstOrNull { dayOf(it, zone) == today || it.live }
                        ?: return@mapNotNull null
                    DueReminder(r, r.kind, d.name, d, d.live)
                } else {
                    val d = candidates.firstOrNull { it.id == r.id }
                    // Fall back to the reminder's own day when the date is no
                    // longer in the plan.
                    val whenIs = d?.let { dayOf(it, zone) } ?: dayOf(r, zone)
                    // A live date is due even when its day is not today, as with a date that began
                    // yesterday in this zone.
                    if (whenIs != today && d?.live != true) return@mapNotNull null
                    // A date gone from the plan can never be live, so only the stored day decides.
                    if (d == null && whenIs != today) return@mapNotNull null
                    DueReminder(r, r.kind, d?.name ?: r.name, d, d?.live == true)
                }
            }
            // Live first.
            .sortedByDescending { it.live }
            .firstOrNull()
    }

    /** Marks the reminder as shown today. */
    fun said(reminders: Reminders, r: Reminder, now: java.time.Instant, zone: ZoneId): Reminders {
        val today = now.atZone(zone).toLocalDate().toString()

        // Adding to yesterday's list would block today's reminders, so an old list is dropped
        // first.
        val shown = (if (reminders.shownOn == today) reminders.shown else emptyList()) + r.id

        // distinct keeps an id marked twice in one day from being stored twice.
        return reminders.copy(shownOn = today, shown = shown.distinct())
    }

    /** Drops date-bound reminders whose day is more than one day past.
     *  Every-reminders are always kept. */
    fun pruned(reminders: Reminders, now: java.time.Instant, zone: ZoneId): Reminders {
        val today = now.atZone(zone).toLocalDate()
        return reminders.copy(list = reminders.list.filter { r ->
            if (r.every) return@filter true
            val d = dayOf(r, zone)
            // Keeping yesterday as well lets a late-evening date in another zone still fire; an
            // unparsable day is kept rather than dropped.
            d == null || !d.isBefore(today.minusDays(1))
        })
    }

    /** The main line of the reminder notice. */
    fun noticeMain(due: DueReminder) =
        "${due.name} ${if (due.kind == WallKind.MATCHDAY) "matchday today" else "starts today"}"

    fun noticeAction(due: DueReminder, open: Boolean, now: java.time.Instant, zone: ZoneId): String = when {
        open -> "OK opens the ${due.kind.kicker}"

        // The start time is shown only while it is still ahead; once begun it would read as past.
        due.date != null && due.date.timed && due.date.at.isAfter(now) ->
            "${WallSchedule.clock(due.date.at, zone)}  ·  OK opens Walls"

        else -> "OK opens Walls"
    }

    /** Base of the phone pages. */
    const val SITE = "castpage.example/c/"

    /** Whether the phone site has a page for this id; anything not known for
     *  sure gets no code. */
    fun phoneKnows(id: String, statics: Set<String>) = id.matches(PHONE_ID) && (
        NOT_STATIC.containsMatchIn(id) && !id.startsWith("tennis-") || id in statics
    )

    /** The page a date lives on. */
    fun phoneUrl(d: WallDate) = "https://" + SITE + d.id

    /**
     * The page an *every* reminder lives on: the feed for that kind, or null
     * where no page can stand in for it.
     */
    fun phoneFeedUrl(kind: WallKind, leagues: Collection<League>): String? = when (kind) {
        WallKind.PIT      -> "https://" + SITE + "f1"
        WallKind.SUNDAY   -> "https://" + SITE + "nfl"
        WallKind.MATCHDAY -> {
            val codes = leagues.mapNotNull { WallSchedule.MATCHDAY_CODES[it] }
            // Codes are sorted so the same set of leagues always yields the same feed path in any
            // order.
            if (codes.isEmpty()) null else "https://" + SITE + "md-" + codes.sorted().joinToString("-")
        }
        else -> null
    }

    /**
     * Ids with a known prefix must match their exact shape; anything else must be a short
     * lowercase slug, up to forty characters.
     */
    private val PHONE_ID = Regex("^(f1-\\d{5,12}|golf-\\d{5,12}|nfl-\\d{4}-[23]-\\d{1,2}|md-[a-z]{3}-\\d{8}|[a-z][a-z0-9-]{1,39})$")
    private val NOT_STATIC = Regex("^(tennis-|f1-|golf-|nfl-|md-)")
}
