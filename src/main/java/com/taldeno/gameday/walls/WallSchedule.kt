package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.match.US_EASTERN
import com.taldeno.gameday.sports.GolfWalls
import com.taldeno.gameday.sports.tennis.Tournaments
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object WallSchedule {
    val KINDS = listOf(WallKind.PIT, WallKind.COURT, WallKind.GOLF, WallKind.SUNDAY, WallKind.MATCHDAY)

    /** How far ahead matchday candidates are considered: a week. */
    val CONFIRM_WITHIN: Duration = Duration.ofDays(7)

    /** COMING UP is capped to the next six. */
    const val COMING_UP = 6

    private const val EVENING = 17
    private const val SMALL_HOURS = 5
    private const val MONTHS_FROM = 45L

    /** Walls with a live date first, then those with a next date, each by that date. */
    private val ORDER: Comparator<WallPlan> = compareBy<WallPlan>(
        { if (it.isLive) 0 else if (it.next != null) 1 else 2 },
        { it.next?.at ?: Instant.MAX },
    )

    private val CALENDAR_LATE: Duration = Duration.ofHours(3)
    private val RACE_LATE: Duration = Duration.ofHours(1)

    /** Every wall over one snapshot of the world. Live walls first. */
    fun plans(at: WallInputs): List<WallPlan> = KINDS.map { plan(it, at) }.sortedWith(ORDER)

    /** One wall over one snapshot. Pure. */
    fun plan(kind: WallKind, at: WallInputs): WallPlan = when (kind) {
        WallKind.PIT -> pit(at)
        WallKind.COURT -> court(at)
        WallKind.GOLF -> golf(at)
        WallKind.SUNDAY -> sunday(at)
        WallKind.MATCHDAY -> matchday(at)
    }

    /** The leagues that feed this wall; the wall is off when none of them is on. */
    fun needs(kind: WallKind): List<League> = when (kind) {
        WallKind.PIT -> listOf(League.F1)
        WallKind.COURT -> listOf(League.ATP, League.WTA)
        WallKind.GOLF -> listOf(League.GOLF)
        WallKind.SUNDAY -> listOf(League.NFL)
        WallKind.MATCHDAY -> GameWalls.MATCHDAY_LEAGUES
    }

    /** The hint an OFF wall shows. */
    private fun offHint(kind: WallKind): String = when (kind) {
        WallKind.PIT -> "Turn on F1"
        WallKind.COURT -> "Turn on ATP or WTA"
        WallKind.GOLF -> "Turn on Golf"
        WallKind.SUNDAY -> "Turn on NFL"
        WallKind.MATCHDAY -> "Turn on a football league"
    }

    /**
     * A wall is off only when every league it needs is off.
     */
    private fun off(kind: WallKind, at: WallInputs) = needs(kind).none { it in at.on }

    // ─── The Pit ───────────────────────────────────────────────────────────

    // Calendar entries give the race weekends; session times from live cards or a fetched weekend date them.

    private fun eventId(g: Game): String? = g.id.split(':').getOrNull(1)

    private fun pit(at: WallInputs): WallPlan {
        val entries = at.calendars[League.F1]?.entries.orEmpty()
        val f1Games = at.games.filter { it.league == League.F1 }

        // One live card per event.
        val live = f1Games.filter { it.state == GameState.LIVE }.map {
            WallDate("f1-${eventId(it) ?: it.id}", WallKind.PIT, it.title.ifEmpty { "Formula 1" },
                it.subtitle, it.start, timed = true, day = it.start.atZone(at.zone).toLocalDate(), live = true,
                league = League.F1)
        }.distinctBy { it.id }

        // An entry stays for RACE_LATE past its calendar end, so a race running late is not
        // dropped mid-session.
        val upcoming = entries.filter { Instant.ofEpochMilli(it.end).plus(RACE_LATE) > at.now }
            .sortedBy { it.start }
            .mapNotNull { e ->
                val id = "f1-${e.id ?: e.start}"
                val name = WallCalendars.gpName(e.label)
                // Sessions from the feed's cards for this event first, else from the fetched weekend;
                // without either the calendar entry alone dates it.
                val cardGames = f1Games.filter { eventId(it) == e.id }
                // Feed cards win over a fetched weekend; an empty list from either falls through
                // to the next source.
                val sessions = cardGames.map { it.raceKey.orEmpty() to it.start }.takeIf { it.isNotEmpty() }
                    ?: e.id?.let { at.f1[it]?.sessions?.map { s -> s.key to Instant.ofEpochMilli(s.start) } }?.takeIf { it.isNotEmpty() }
                if (sessions != null) {
                    val first = sessions.minOf { it.second }
                    // A weekend whose sessions have all started is dropped, even if its calendar
                    // end plus RACE_LATE is still ahead.
                    sessions.filter { it.second > at.now }.minByOrNull { it.second }?.let { next ->
                        val last = sessions.maxOf { it.second }
                        WallDate(id, WallKind.PIT, name, sessionName(next.first), first, true,
                            first.atZone(at.zone).toLocalDate(), last, false, false, League.F1, false,
                            sessionName(next.first), next.second)
                    }
                } else {
                    // Without session times the weekend is dated CALENDAR_LATE before the calendar
                    // start and shown untimed.
                    val start = Instant.ofEpochMilli(e.start).minus(CALENDAR_LATE)
                    WallDate(id, WallKind.PIT, name, "Grand Prix weekend", start, false, start.atZone(at.zone).toLocalDate(),
                        league = League.F1)
                }
            }

        val statics = at.statics.filter { it.kind == WallKind.PIT && it.endsAt > at.now }
        val season = statics.minByOrNull { it.startsAt }
        val hint = if (upcoming.isEmpty() && season != null)
            "${season.startDay.year} season starts in ${season.startDay.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"
            else null

        // Static season dates fill in only when the calendar gives no upcoming weekend, so they
        // never mix with real race dates.
        val offseason = if (upcoming.isEmpty()) statics.map { staticDate(it, WallKind.PIT) } else emptyList()
        return WallPlan(WallKind.PIT, live, (upcoming + offseason).take(COMING_UP), off(WallKind.PIT, at), offHint(WallKind.PIT), hint)
    }

    /** The feed's F1 session keys as readable names. */
    fun sessionName(key: String?): String = when (key) {
        "SR" -> "Sprint"; "Qual" -> "Qualifying"; "SS" -> "Sprint Qualifying"; "Race" -> "Race"
        "FP1" -> "Practice 1"; "FP2" -> "Practice 2"; "FP3" -> "Practice 3"
        else -> key.orEmpty()
    }

    // ─── The Court ─────────────────────────────────────────────────────────

    private val TENNIS_DAY: ZoneId = US_EASTERN

    private fun court(at: WallInputs): WallPlan {
        val current = (at.calendars[League.ATP]?.current.orEmpty() + at.calendars[League.WTA]?.current.orEmpty())

        // Live tennis from the top tiers only, one card per tournament.
        val tierOne = at.games.filter {
            it.league.isTennis && it.state == GameState.LIVE &&
                Tournaments.tier(it.title, it.eventName, it.city) <= 1
        }.distinctBy { it.title }

        val live = tierOne.map {
            val known = Tournaments.ALL.firstOrNull { k -> k.title == it.title }
            // The live card runs until one second before the matching calendar entry's end, so the
            // day shown is its last day rather than the day after.
            val until = current.firstOrNull { e -> Tournaments.find(e.label, e.venue.orEmpty())?.title == it.title }
                ?.let { e -> Instant.ofEpochMilli(e.end).minusSeconds(1) }
            WallDate("tennis-${Text.norm(it.title).trim().replace(' ', '-')}", WallKind.COURT,
                name = it.title, detail = listOfNotNull(tierLabel(known, it.league).ifEmpty { null }, until?.let { u -> "until ${dayText(u.atZone(TENNIS_DAY).toLocalDate())}" }).joinToString(" · "),
                start = it.start, timed = true, day = it.start.atZone(at.zone).toLocalDate(), end = until,
                live = true, league = it.league, headline = known?.tier == 0)
        }

        // Names are compared normalised, so a static tournament already playing live is not listed
        // again as coming up.
        val liveNames = live.map { Text.norm(it.name) }.toHashSet()
        val calendar = at.statics
            .filter { it.kind == WallKind.COURT && it.startsAt > at.now && Text.norm(it.name) !in liveNames }
            .map { staticDate(it, WallKind.COURT) }
            .sortedBy { it.start }
            .take(COMING_UP)
        return WallPlan(WallKind.COURT, live, calendar, off(WallKind.COURT, at), offHint(WallKind.COURT))
    }

    private fun tierLabel(k: Tournaments.Known?, league: League): String = when {
        k == null -> ""
        k.tier == 0 -> "Grand Slam"
        k.title.endsWith("Finals") -> ""
        else -> "${league.short} 1000"
    }

    // ─── The Golf ──────────────────────────────────────────────────────────

    private fun golf(at: WallInputs): WallPlan {
        // A live major rides at the top.
        val live = at.games.filter { GolfWalls.isMajor(it) && it.state == GameState.LIVE }.map {
            WallDate("golf-${it.id.substringAfter(':')}", WallKind.GOLF, majorName(it.title),
                it.subtitle, it.start, true, it.start.atZone(at.zone).toLocalDate(), live = true,
                league = League.GOLF, headline = true)
        }

        // Calendar majors still ahead, dated from the start of their first day (US Eastern).
        val dates = at.calendars[League.GOLF]?.entries.orEmpty().filter { GolfWalls.isMajorName(it.label) }
            .mapNotNull { e ->
                val day = Instant.ofEpochMilli(e.start).atZone(US_EASTERN).toLocalDate()
                // The date is the start of the first day in US Eastern, not the entry's own time,
                // so all majors read as untimed on a common day.
                val start = day.atStartOfDay(US_EASTERN).toInstant()
                if (start.isAfter(at.now)) WallDate("golf-${e.id ?: e.start}", WallKind.GOLF, majorName(e.label),
                    "Major", start, false, day, league = League.GOLF, headline = true) else null
            }

        val statics = at.statics.filter { it.kind == WallKind.GOLF && it.startsAt > at.now }
            .map { staticDate(it, WallKind.GOLF) }
        val etc = statics
            .map { s -> dates.firstOrNull { sameMajor(it, s) }?.let { s.copy(start = it.start, day = it.day, tentative = false) } ?: s }
            // Calendar majors missing from the static table still show.
            .plus(dates.filter { d -> statics.none { sameMajor(d, it) } })
            .filter { d -> live.none { sameMajor(it, d) } }
            .sortedBy { it.start }
            .take(COMING_UP)
        return WallPlan(WallKind.GOLF, live, etc, off(WallKind.GOLF, at), offHint(WallKind.GOLF))
    }

    private fun sameMajor(a: WallDate, b: WallDate) = a.name == b.name && a.day.year == b.day.year

    /** The tile's short name for a major — "The Masters", not the full label. */
    fun majorName(label: String): String {
        val n = Text.norm(label)
        return when {
            " masters " in n -> "The Masters"
            " u s open " in n || " us open " in n -> "US Open"
            " pga championship " in n -> "PGA Championship"
            // Any label not matched above and not already starting with "The " is taken as The
            // Open, so other majors must be caught before this line.
            !label.startsWith("The ") -> "The Open"
            else -> label
        }
    }

    // ─── The Sunday ────────────────────────────────────────────────────────

    private val PLAYOFF_SUNDAYS = setOf("Wild Card", "Divisional Round", "Conference Championship")

    val SUNDAY_KICKOFF: LocalTime = LocalTime.of(13, 0)

    private val SUNDAY_LENGTH: Duration = Duration.ofHours(8)

    private fun sunday(at: WallInputs): WallPlan {
        val cards = GameWalls.cards(at.games, setOf(League.NFL), at.now, hideSunday = false)
        val nflGames = at.games.filter { it.league == League.NFL && !it.isEventCard }
        val sundayCard = cards.firstOrNull { GameWalls.isSunday(it) }
        val today = at.now.atZone(US_EASTERN).toLocalDate()

        // Each regular-season week and playoff round from the calendar, on its Sunday at SUNDAY_KICKOFF Eastern.
        val calendar = at.calendars[League.NFL]
        val weeks = calendar?.entries.orEmpty().filter {
            it.group == "Regular Season" || (it.group == "Postseason" && it.label in PLAYOFF_SUNDAYS)
        }.mapNotNull { e ->
            val day = Instant.ofEpochMilli(e.start).atZone(US_EASTERN).toLocalDate()
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
            val end = Instant.ofEpochMilli(e.end).atZone(US_EASTERN).toLocalDate()
            // An entry whose span holds no Sunday is skipped.
            if (!day.isBefore(end.plusDays(1))) null else {
                val start = day.atTime(SUNDAY_KICKOFF).atZone(US_EASTERN).toInstant()
                val games = nflGames.count { it.start.atZone(US_EASTERN).toLocalDate() == day }
                WallDate("nfl-${calendar?.season}-${e.groupValue}-${e.value}", WallKind.SUNDAY,
                    name = if (e.group == "Regular Season") "NFL ${e.label}" else if (e.label == "Conference Championship") "Conference Championships" else e.label,
                    detail = if (games > 0) "$games games" else "", start = start, timed = true,
                    day = start.atZone(at.zone).toLocalDate(), end = start.plus(SUNDAY_LENGTH), league = League.NFL)
            }
        }

        // A live Sunday card takes today's week id and name when the calendar has one.
        val liveDate = sundayCard?.takeIf { it.state == GameState.LIVE }?.let { g ->
            val week = weeks.firstOrNull { it.start.atZone(US_EASTERN).toLocalDate() == today }
            WallDate(week?.id ?: "nfl-$today", WallKind.SUNDAY, week?.name ?: "NFL Sunday", g.subtitle, g.start,
                timed = true, day = g.start.atZone(at.zone).toLocalDate(), live = true, league = League.NFL)
        }
        val live = listOfNotNull(liveDate)

        // w.end is never null here, since every week is built with an end SUNDAY_LENGTH after its
        // start.
        val upcoming = weeks.filter { w ->
            w.end!! > at.now && live.none { it.id == w.id } &&
                // A week already under way stays only while the Sunday card is still before kickoff.
                !(w.start <= at.now && sundayCard?.state != GameState.PRE)
        }.map { w ->
            // Before kickoff, today's week takes the Sunday card's own start.
            if (sundayCard != null && sundayCard.state == GameState.PRE &&
                w.start.atZone(US_EASTERN).toLocalDate() == today
            ) w.copy(start = sundayCard.start, day = sundayCard.start.atZone(at.zone).toLocalDate())
            else w
        }
            .sortedBy { it.start }
            .take(COMING_UP)
        return WallPlan(WallKind.SUNDAY, live, upcoming, off(WallKind.SUNDAY, at), offHint(WallKind.SUNDAY),
            if (weeks.isEmpty() && calendar != null) "Back next season" else null)
    }

    // ─── The Matchday ──────────────────────────────────────────────────────

    val MATCHDAY_CODES: Map<League, String> = mapOf(
        League.EPL to "epl", League.BUNDESLIGA to "bun", League.LALIGA to "lal",
        League.SERIEA to "sea", League.UCL to "ucl", League.ALEAGUE to "alg",
    )

    /** The stable memory id of a matchday — `md-<league>-<yyyyMMdd>`. */
    fun mdId(league: League, day: LocalDate): String =
        "md-${MATCHDAY_CODES[league]}-${day.format(DateTimeFormatter.BASIC_ISO_DATE)}"

    private fun matchday(at: WallInputs): WallPlan {
        val leagues = GameWalls.MATCHDAY_LEAGUES.filter { it in at.on }
        val cards = GameWalls.cards(at.games, leagues, at.now, hideSunday = true)
        val live = cards.filter { GameWalls.isMatchday(it) && it.state == GameState.LIVE }.map {
            // The id uses the US Eastern day, while the displayed day uses the viewer's zone, so
            // both sides of the id stay in step across zones.
            WallDate(mdId(it.league, it.start.atZone(US_EASTERN).toLocalDate()), WallKind.MATCHDAY,
                it.league.title, it.subtitle, it.start, true, it.start.atZone(at.zone).toLocalDate(), live = true,
                league = it.league)
        }
        val coming = leagues.flatMap { matchdayDates(it, at) }
            .filter { w -> live.none { it.id == w.id } }
            .sortedBy { it.start }
            .take(COMING_UP)
        // Matchday is off exactly when no matchday league is on, the same test off() would give.
        return WallPlan(WallKind.MATCHDAY, live, coming, leagues.isEmpty(), offHint(WallKind.MATCHDAY))
    }

    /** One league's matchdays: days with games, probed days, then calendar candidates. */
    fun matchdayDates(league: League, at: WallInputs): List<WallDate> {
        val today = at.now.atZone(US_EASTERN).toLocalDate()
        val games = at.games.filter { it.league == league && !it.isEventCard }

        // Days that have games, while their first kickoff is within GameWalls.SOON of now or later.
        val played = WallCalendars.matchdays(games)
            .filterValues { it.first.plus(GameWalls.SOON) > at.now }

        val result = played.mapValuesTo(HashMap()) { (day, s) -> wall(league, day, s.first, s.second, at) }
        // Yesterday through three days ahead is left to game cards; probes and candidates never
        // add a day there.
        val horizon = (-1L..3L).map { today.plusDays(it) }.toSet()

        // Probed days outside the near horizon, when they found a start.
        val probed = at.probes.filter { it.league == league }
        for (found in probed) {
            val day = LocalDate.parse(found.day)
            // A day already holding games keeps them; the probe does not overwrite it.
            if (day in horizon || day in result) continue
            // A probe that found no start adds nothing here, but its day still counts as probed
            // below.
            val start = found.start?.let(Instant::ofEpochMilli) ?: continue
            if (start.plus(GameWalls.SOON) <= at.now) continue
            result[day] = wall(league, day, start, found.games, at)
        }

        // Unprobed candidates show as tentative, untimed dates.
        val probedDays = probed.map { LocalDate.parse(it.day) }.toHashSet()
        // Days with a probe, even one with no start, are not shown as tentative candidates.
        val open = candidates(league, at).filter { it !in horizon && it !in probedDays && it !in result }
        // At most COMING_UP tentative days are added per league.
        for (day in open.take(COMING_UP)) {
            result[day] = WallDate(mdId(league, day), WallKind.MATCHDAY, league.title, "",
                day.atStartOfDay(US_EASTERN).toInstant(), timed = false, day = day, tentative = true, league = league)
        }
        return result.values.sortedBy { it.start }
    }

    private fun wall(league: League, day: LocalDate, start: Instant, count: Int, at: WallInputs) =
        WallDate(mdId(league, day), WallKind.MATCHDAY, league.title, "$count matches",
            start, true, start.atZone(at.zone).toLocalDate(), league = league)

    /** The days a league's next matchday could fall on: the calendar's weekend days after today, or for UCL
     *  the Tuesdays and Wednesdays within CONFIRM_WITHIN that fall inside a calendar entry. */
    fun candidates(league: League, at: WallInputs): List<LocalDate> {
        val calendar = at.calendars[league] ?: return emptyList()
        val today = at.now.atZone(US_EASTERN).toLocalDate()
        return if (calendar.days.isNotEmpty())
            // Unparseable days are skipped; only Saturdays and Sundays after today count.
            calendar.days.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
                .filter { it.isAfter(today) && (it.dayOfWeek == DayOfWeek.SATURDAY || it.dayOfWeek == DayOfWeek.SUNDAY) }
        else if (league != League.UCL) emptyList()
        else {
            // Each calendar entry gives an inclusive window of US Eastern days.
            val window = calendar.entries.map { Instant.ofEpochMilli(it.start).atZone(US_EASTERN).toLocalDate() to
                Instant.ofEpochMilli(it.end).atZone(US_EASTERN).toLocalDate() }
            (1..CONFIRM_WITHIN.toDays()).map { today.plusDays(it) }
                .filter { (it.dayOfWeek == DayOfWeek.TUESDAY || it.dayOfWeek == DayOfWeek.WEDNESDAY) &&
                    window.any { (s, e) -> !it.isBefore(s) && !it.isAfter(e) } }
        }
    }

    val PROBE_FRESH: Duration = Duration.ofHours(12)

    private val F1_RECHECK: Duration = Duration.ofDays(3)

    /**
     * Per enabled matchday league, the first candidate more than three days out and within CONFIRM_WITHIN
     * that has no fresh probe yet.
     */
    fun toProbe(at: WallInputs): List<Pair<League, LocalDate>> {
        val today = at.now.atZone(US_EASTERN).toLocalDate()
        val limit = today.plusDays(CONFIRM_WITHIN.toDays())
        return GameWalls.MATCHDAY_LEAGUES.filter { it in at.on }.mapNotNull { league ->
            // Only probes newer than PROBE_FRESH count.
            val probed = at.probes.filter {
                // Probes older than PROBE_FRESH are ignored, so their day can be probed again.
                it.league == league && at.now.toEpochMilli() - it.at < PROBE_FRESH.toMillis()
            }.map { it.day }.toHashSet()
            candidates(league, at).firstOrNull {
                // Days within three days are left to game cards, matching the near horizon in
                // matchdayDates.
                it.isAfter(today.plusDays(3)) && !it.isAfter(limit) && it.toString() !in probed
            }?.let { league to it }
        }
    }

    /** The F1 event id whose sessions should be fetched on this pass, or null. */
    fun f1ToFetch(at: WallInputs): String? {
        val entry = at.calendars[League.F1]?.entries
            ?.filter { Instant.ofEpochMilli(it.end).plus(RACE_LATE) > at.now }
            ?.minByOrNull { it.start } ?: return null
        val id = entry.id ?: return null
        // Not while the feed has cards for the event; a fetched weekend is re-checked after F1_RECHECK,
        // and only while none of its sessions has started.
        if (at.games.any { it.league == League.F1 && eventId(it) == id }) return null
        // An event never fetched is fetched at once.
        val known = at.f1[id] ?: return id
        // A fetch newer than F1_RECHECK is kept as it is.
        if (at.now.toEpochMilli() - known.at <= F1_RECHECK.toMillis()) return null
        // Once any session has begun the fetched times are kept and not fetched again.
        return if (known.sessions.all { it.start > at.now.toEpochMilli() }) id else null
    }

    // ─── Lookups ───────────────────────────────────────────────────────────

    private fun staticDate(e: StaticEvent, kind: WallKind) = WallDate(
        id = e.id, kind = kind, name = e.name,
        // Golf prefers the venue, other kinds the tier.
        detail = if (kind == WallKind.GOLF) e.venue.ifEmpty { e.tier } else e.tier.ifEmpty { e.venue },
        start = e.startsAt, timed = e.firstBallAt != null, day = e.startDay, end = e.endsAt,
        tentative = e.tentative,
        headline = kind == WallKind.GOLF || e.tier == "Grand Slam",
        roughTime = e.timeTentative,
    )

    /** A reminded date falling tomorrow, else the soonest future date, among the walls that are on. */
    fun nextWall(plans: List<WallPlan>, reminded: (WallDate) -> Boolean, now: Instant, zone: ZoneId): WallDate? {
        val morrow = now.atZone(zone).toLocalDate().plusDays(1)
        val deals = plans.filter { !it.off }.flatMap { it.upcoming }
        // A reminded date tomorrow comes first; untimed dates are matched by their day, timed ones
        // by their start in the viewer's zone.
        return deals.firstOrNull { reminded(it) && (if (it.timed) it.start.atZone(zone).toLocalDate() else it.day) == morrow }
            ?: deals.filter { it.at > now }.minByOrNull { it.at }
    }

    /** The hub pill for one tile: LIVE, else the next date's countdown, else none. */
    fun pill(plan: WallPlan, now: Instant, zone: ZoneId): String? = when {
        plan.isLive -> "LIVE"
        else -> plan.next?.let { countdown(it, now, zone) }
    }

    /** The pill countdown. A timed date tomorrow before SMALL_HOURS reads TONIGHT from mid-afternoon on;
     *  today's date reads TONIGHT from EVENING on. */
    fun countdown(d: WallDate, now: Instant, zone: ZoneId): String {
        val today = now.atZone(zone)
        val at = d.at.atZone(zone)
        val day = if (d.timed) at.toLocalDate() else d.day
        val days = ChronoUnit.DAYS.between(today.toLocalDate(), day)
        return when {
            // Past days also land here, so a timed date that has already begun still reads TODAY
            // or TONIGHT rather than a negative count.
            days <= 0 -> if (d.timed && at.hour >= EVENING) "TONIGHT" else "TODAY"
            // A date tomorrow before SMALL_HOURS counts as tonight once today is past 15:00: a
            // 01:00 start seen at 16:00 the day before reads TONIGHT.
            days == 1L && d.timed && at.hour < SMALL_HOURS && today.hour >= 15 -> "TONIGHT"
            days == 1L -> "TOMORROW"
            days < MONTHS_FROM -> "IN $days DAYS"
            else -> "IN ${Math.round(days / 30.44).toInt().coerceAtLeast(2)} MONTHS"
        }
    }

    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    private val WEEKDAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
    private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    /** "Sat 13 Jun". */
    fun dayText(day: LocalDate): String = day.format(DAY)

    /** "3:30 PM" in `zone`. */
    fun clock(t: Instant, zone: ZoneId): String = t.atZone(zone).format(CLOCK)

    /** "Sat 13 Jun" / "Sat 13 Jun · 3:30 PM". An untimed date reads as the day alone. */
    fun whenText(d: WallDate, zone: ZoneId): String {
        val base = if (!d.timed) dayText(d.day)
            else "${dayText(d.at.atZone(zone).toLocalDate())} · ${clock(d.at, zone)}"
        // Tentative dates are marked as expected after the day and time.
        return if (d.tentative) "$base · expected" else base
    }

    /** Weekday and time for a timed date within the coming week, else the day. */
    fun shortWhen(d: WallDate, now: Instant, zone: ZoneId): String {
        val day = if (d.timed) d.at.atZone(zone).toLocalDate() else d.day
        val days = ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(), day)
        // Today reads as "Today", days 1 to 6 by weekday; past or later days show the full day.
        return if (d.timed && days in 0..6) "${if (days == 0L) "Today" else day.format(WEEKDAY)} ${clock(d.at, zone)}"
            else dayText(day)
    }
}
