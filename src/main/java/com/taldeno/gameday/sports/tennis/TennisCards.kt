package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.sports.GolfCards
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Turns an ESPN tennis tournament event into one card, with its matches grouped by court (the
 * competitions' `court` venue field).
 */
object TennisCards {
  /** Round id of the final. */
  private const val FINAL = 7

  /** Round ids from this one up are qualifying. */
  private const val QUALIFYING = 11

  /** A court's standby window: the next match only shows this far out. */
  private val NEXT_WITHIN = Duration.ofHours(16)

  fun parse(league: League, ev: JsonObject, now: Instant = Instant.now()): List<Game> {
    val id = str(ev, "id") ?: return emptyList()
    val name = str(ev, "name").orEmpty()
    val venueParts = obj(ev, "venue")?.let { str(it, "displayName") }.orEmpty()
    val city = venueParts.substringBefore(',').trim()
    // Without a comma the country is empty, and the whole venue name becomes the city.
    val country = venueParts.substringAfterLast(',', "").trim()
    // Matches nested under groupings come before any listed at the top level of the event.
    val competitions =
      ((arr(ev, "groupings").orEmpty()).flatMap {
          (it as? JsonObject)?.let { g -> arr(g, "competitions") }.orEmpty()
        } + arr(ev, "competitions").orEmpty())
        .filterIsInstance<JsonObject>()
    val reads = competitions.mapNotNull(::read)
    if (reads.isEmpty()) return emptyList()
    val tournament = Tournaments.find(name, city)
    val zone = Tournaments.zone(country, reads.filter { it.match.timed }.map { it.match.start })
    // The start: the first main-draw match, or the first of all when there is no main draw yet.
    val mainDraw = reads.filter { it.roundId in 1 until QUALIFYING }
    // Qualifying rounds (ids from QUALIFYING up) and round id 0 are left out of the main draw, so
    // the start skips qualifying once any main-draw match is listed.
    val start = (if (mainDraw.isEmpty()) reads else mainDraw).minOf { it.match.start }
    val startDay = start.atZone(zone).toLocalDate()
    val settled = reads.filter { it.match.state == GameState.POST && !it.cancelled }
    val live = reads.filter { it.match.state == GameState.LIVE }
    val upcoming =
      reads.filter { it.match.state == GameState.PRE && !it.cancelled }.sortedBy { it.match.start }
    val finals = mainDraw.filter { it.roundId == FINAL && !it.doubles }
    // Once the singles final is settled the event is over, whatever else is still listed.
    val concluded = finals.isNotEmpty() && finals.all { it.match.state == GameState.POST }
    val state =
      when {
        live.isNotEmpty() -> GameState.LIVE
        settled.isEmpty() -> GameState.PRE
        // With something settled and nothing live, the event is over once the singles final is
        // done or nothing is left to play; otherwise it stays live between matches.
        concluded || (live.isEmpty() && upcoming.isEmpty()) -> GameState.POST
        else -> GameState.LIVE
      }
    // Today is the day of the earliest live match, else of the next upcoming one, else of the
    // last settled one.
    val next = upcoming.firstOrNull { it.match.start > now - Duration.ofHours(6) }
    val anchor =
      live.minByOrNull { it.match.start }
        ?: next
        ?: settled.maxByOrNull { it.match.start }
    val play = anchor?.match?.start ?: startDay.atStartOfDay(zone).toInstant()
    val day = dayOf(startDay, zone, play)
    // Doubles are ignored when naming today's phase, so a day with only doubles has an empty list
    // and gets "Day N" with no round.
    val today = reads.filter { dayOf(startDay, zone, it.match.start) == day && !it.doubles }
    val phase: String
    if (day < 1) {
      phase = "Qualifying"
    } else if (today.isNotEmpty() && today.all { it.roundId >= QUALIFYING }) {
      // A qualifying-only day.
      phase = "Qualifying"
    } else {
      // The day is titled by its latest main-draw round; a round id of 0 still counts here because
      // it is below QUALIFYING.
      val round = today.filter { it.roundId < QUALIFYING }.maxByOrNull { it.roundId }
      phase = listOfNotNull("Day $day", round?.let { roundTitle(it.match.round) }).joinToString(" · ")
    }
    // Live with nothing on court: between matches.
    val gap = state == GameState.LIVE && live.isEmpty()
    val lastDone = settled.maxByOrNull { it.match.start }
    val lastDay =
      lastDone?.let { last ->
        // The last settled day, unless the next match falls on that day or earlier.
        if (next == null || dayOf(startDay, zone, last.match.start) < dayOf(startDay, zone, next.match.start)) {
          dayOf(startDay, zone, last.match.start)
        } else {
          null
        }
      }
    val detail =
      when {
        !gap -> ""
        lastDay != null -> if (lastDay < 1) "Qualifying done" else "Day $lastDay done"
        day < 1 -> "Qualifying"
        else -> "Day $day"
      }
    val broadcasts =
      competitions
        .flatMap { c -> (arr(c, "broadcasts").orEmpty()).flatMap { b -> (b as? JsonObject)?.let { arr(it, "names") }.orEmpty() } }
        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .distinct()
    val phaseWord =
      when {
        gap -> if (lastDay != null) "Play complete" else "Between matches"
        else -> ""
      }
    return listOf(
      Game(
        id = "${league.name}:$id",
        league = league,
        start = start,
        state = state,
        detail = detail,
        period = day.toInt().coerceAtLeast(0),
        away = null,
        home = null,
        awayScore = null,
        homeScore = null,
        title = tournament?.title ?: shortTitle(str(ev, "shortName") ?: name, city),
        eventName = name,
        city = city,
        country = country,
        subtitle = phase,
        summary = phaseWord,
        networks = broadcasts,
        courts = courts(reads.map { it.match }, now),
      )
    )
  }

  private fun dayOf(startDay: LocalDate, zone: ZoneId, instant: Instant): Long =
    ChronoUnit.DAYS.between(startDay, instant.atZone(zone).toLocalDate()) + 1

  /** How long fetched tennis cards stay fresh: the ESPN age while anything is in play, and
   * between matches the time to the next scheduled start, capped at the between-rounds age. */
  fun maxAge(games: List<Game>, espn: Duration, now: Instant): Duration {
    val live = games.filter { it.state == GameState.LIVE }
    if (live.isEmpty()) return espn
    // Any card with a match in play keeps the plain ESPN age.
    if (live.any { !it.inBreak }) return espn
    // Between matches: the time to the next scheduled start.
    val next =
      live.flatMap { it.courts }
        .filter { it.state == GameState.PRE && it.timed && it.start > now }
        .minOfOrNull { it.start }
        ?.let { Duration.between(now, it) }
        ?.takeIf { it < GolfCards.BETWEEN_ROUNDS } ?: GolfCards.BETWEEN_ROUNDS
    return maxOf(espn, next)
  }

  /**
   * One match per court: its earliest live match, otherwise its next match once it is near.
   * Main courts first.
   */
  internal fun courts(matches: List<CourtMatch>, now: Instant): List<CourtMatch> {
    val labelled = matches.filter { it.court.isNotBlank() }
    val onCourt =
      labelled
        .groupBy { Courts.key(it.court) ?: it.court.lowercase() }
        .values
        .mapNotNull { court ->
          court.filter { it.state == GameState.LIVE }.minByOrNull { it.start }
            ?: court
              .filter {
                // A PRE match that started up to two hours ago still counts, so a late start keeps
                // its court on the card; one sixteen hours or more ahead is left out.
                it.state == GameState.PRE &&
                  it.start > now - Duration.ofHours(2) &&
                  it.start < now + NEXT_WITHIN
              }
              .minWithOrNull(compareBy({ !it.timed }, { it.start }))
        }
        .sortedWith(compareBy({ Courts.rank(it.court) }, { it.court }))
    return onCourt
  }

  fun roundTitle(round: String): String =
    when (round.lowercase().replace(Regex("[^a-z]"), "")) {
      "quarterfinal", "quarterfinals" -> "Quarter-finals"
      "semifinal", "semifinals" -> "Semi-finals"
      else -> round
    }

  /**
   * ESPN's label without a "presented by" tail. When the host city appears in the name after its
   * first character (matched case-insensitively), the name is cut to start at the city.
   */
  internal fun shortTitle(name: String, city: String = ""): String {
    var t = name.replace(Regex("\\s+presented by .*$", RegexOption.IGNORE_CASE), "").trim()
    // Cities shorter than three letters are not searched for, so a short city name cannot match
    // inside another word.
    val i = if (city.length >= 3) t.indexOf(city, ignoreCase = true) else -1
    // Only a match after the first character cuts the name; a name that already starts with the
    // city is kept as is.
    if (i > 0) t = t.substring(i)
    return t
  }

  private class Read(val match: CourtMatch, val roundId: Int, val doubles: Boolean, val cancelled: Boolean)

  private fun read(c: JsonObject): Read? {
    val start = str(c, "date") ?: str(c, "startDate") ?: return null
    val at = runCatching { OffsetDateTime.parse(start).toInstant() }.getOrNull() ?: return null
    val status = obj(c, "status")
    val type = status?.let { obj(it, "type") }
    val state =
      when (type?.let { str(it, "state") }) {
        "in" -> GameState.LIVE
        "post" -> GameState.POST
        else -> GameState.PRE
      }
    val slug = obj(c, "type")?.let { str(it, "slug") }.orEmpty()
    val doubles = slug.contains("doubles")
    val sides =
      (arr(c, "competitors").orEmpty()).filterIsInstance<JsonObject>()
        .sortedBy { str(it, "order")?.toIntOrNull() ?: Int.MAX_VALUE }
        .map(::side)
    val roundObj = obj(c, "round")
    val venue = obj(c, "venue")
    val court = venue?.let { str(it, "court") }.orEmpty().trim()
    /**
     * A match is timed unless timeValid is the string "false"; a missing field counts as timed.
     */
    val timed = (c["timeValid"] as? JsonPrimitive)?.contentOrNull != "false"
    val match = CourtMatch(court, state, at, timed, roundObj?.let { str(it, "displayName") }.orEmpty(), doubles, sides)
    val roundId = roundObj?.let { str(it, "id") }?.toIntOrNull() ?: 0
    // Cancelled and postponed matches count as neither settled nor upcoming.
    val statusName = type?.let { str(it, "name") }.orEmpty()
    /**
     * Substring checks, so any status name containing CANCEL or POSTPONED is treated as called
     * off.
     */
    val cancelled = "CANCEL" in statusName || "POSTPONED" in statusName
    return Read(match, roundId, doubles, cancelled)
  }

  private fun side(p: JsonObject): CourtSide {
    val athlete = obj(p, "athlete")
    val roster = obj(p, "roster")
    val sets =
      (arr(p, "linescores").orEmpty()).filterIsInstance<JsonObject>()
        .mapNotNull { str(it, "value")?.toDoubleOrNull()?.toInt() }
    // Without an athlete of its own, a side is named by its roster's surnames.
    val players =
      (roster?.let { arr(it, "athletes") }.orEmpty()).filterIsInstance<JsonObject>()
        .mapNotNull { surname(it) }
    val name =
      when {
        athlete != null -> str(athlete, "shortName") ?: str(athlete, "displayName").orEmpty()
        players.isNotEmpty() -> players.joinToString(" / ")
        else -> roster?.let { str(it, "shortDisplayName") } ?: roster?.let { str(it, "displayName") }.orEmpty()
      }
    return CourtSide(
      name = name,
      country = athlete?.let { countryCode(it) }.orEmpty(),
      sets = sets,
      serving = (p["possession"] as? JsonPrimitive)?.contentOrNull == "true",
    )
  }

  /** An athlete's name after the first ". " — the surname of an initialled short name
   * ("A. Player" -> "Player"); a name without an initial is kept whole. */
  private fun surname(a: JsonObject): String? {
    val name = str(a, "shortName") ?: str(a, "displayName") ?: return null
    // A name without ". " is returned whole, because substringAfter returns the whole string when
    // the delimiter is missing.
    return name.substringAfter(". ").trim().takeIf { it.isNotEmpty() }
  }

  /** The country code in an athlete's flag image file name. */
  private fun countryCode(a: JsonObject): String? {
    val href = obj(a, "flag")?.let { str(it, "href") } ?: return null
    val file = href.substringAfterLast('/')
    val code = file.substringBefore('.')
    // Only a file name of two or three letters is taken as a country code; anything else gives no
    // code.
    if (code.length !in 2..3 || !code.all { it.isLetter() }) return null
    return code.uppercase()
  }

  private fun obj(json: JsonObject, k: String): JsonObject? = json[k] as? JsonObject

  private fun arr(json: JsonObject, k: String): JsonArray? = json[k] as? JsonArray

  private fun str(json: JsonObject, k: String): String? = (json[k] as? JsonPrimitive)?.contentOrNull

  /**
   * Folds tennis cards of the same event on the same UTC day into one card, pooling their courts.
   */
  fun merged(games: List<Game>): List<Game> {
    val index = HashMap<String, Int>()
    val out = ArrayList<Game>(games.size)
    for (raw in games) {
      var later = raw
      if (!later.league.isTennis) {
        out.add(later)
        continue
      }
      val key =
        later.eventName.lowercase() + "|" + later.start.atZone(ZoneId.of("UTC")).toLocalDate()
      val i = index[key]
      if (i == null) {
        index[key] = out.size
        out.add(later)
        continue
      }
      val earlier = out[i]
      // Per court: its live match, otherwise its earliest one.
      val pooled = earlier.courts + raw.courts
      // Per court the first live match wins, else the earliest; courts without a Courts.key group
      // by their raw label, which is case-sensitive here, unlike in courts().
      val tally =
        pooled.groupBy { Courts.key(it.court) ?: it.court }
          .values
          .map { group -> group.firstOrNull { m -> m.state == GameState.LIVE } ?: group.minBy { m -> m.start } }
      val courts = tally.sortedWith(compareBy({ Courts.rank(it.court) }, { it.court }))
      // The other card's state wins only when it is in play and the first is not, or when it is
      // live and the first is not.
      if ((!inPlay(raw) || inPlay(earlier)) &&
        (earlier.state == GameState.LIVE || raw.state != GameState.LIVE)
      ) {
        later = earlier
      }
      out[i] =
        earlier.copy(
          state = later.state,
          detail = later.detail,
          period = later.period,
          subtitle = later.subtitle,
          summary = later.summary,
          courts = courts,
        )
    }
    return out
  }

  private fun inPlay(g: Game): Boolean = g.state == GameState.LIVE && !g.inBreak
}
