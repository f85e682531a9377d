package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.US_EASTERN
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Golf tournament cards from ESPN's scoreboard: one Game per event, with the leader taken from
 * the competitors sorted by their `order` and the running score in `score`.
 */
object GolfCards {
    /**
     * How old the data may get while every live event is between rounds.
     */
    val BETWEEN_ROUNDS: Duration = Duration.ofMinutes(30)

    fun parse(league: League, ev: JsonObject): List<Game> {
        // Without an id, a competition or a parsable start date, the event produces no card.
        val id = ev.str("id") ?: return emptyList()
        val comp = ev.arr("competitions")?.firstOrNull() as? JsonObject ?: return emptyList()
        // The event date wins; the competition's date is the fallback.
        val startUtc = (ev.str("date") ?: comp.str("date"))
            ?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            ?: return emptyList()

        val ftype = comp.obj("status")?.obj("type")
        // A missing, non-numeric, zero or negative period counts as round 1, so the "R" label
        // always shows a positive number.
        val period = comp.obj("status")?.str("period")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val compInPlay = ftype?.str("state") == "in"
        // The event's own status decides the state; the competition's status is used only when the
        // event has none.
        val evType = ev.obj("status")?.obj("type") ?: ftype
        val state = when (evType?.str("state")) {
            "in" -> GameState.LIVE
            "post" -> GameState.POST
            else -> GameState.PRE
        }
        // The event is live but its current round is not in play.
        val stopped = state == GameState.LIVE && !compInPlay

        val name = ev.str("name").orEmpty()
        // Sorted by leaderboard position
        val leaderboard = comp.arr("competitors").orEmpty()
            .mapNotNull { it as? JsonObject }
            .sortedBy { it.str("order")?.toIntOrNull() ?: Int.MAX_VALUE }

        val broadcast = comp.arr("broadcasts").orEmpty()
            .flatMap { b -> (b as? JsonObject)?.arr("names").orEmpty() }
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .distinct()

        return listOf(Game(
            id = "${league.name}:$id",
            league = league,
            start = startUtc,
            state = state,
            detail = if (state != GameState.LIVE) "" else if (stopped) stoppedPill(period, ftype?.str("name")) else "R$period",
            away = null,
            home = null,
            awayScore = null,
            homeScore = null,
            period = period,
            title = ev.str("shortName").orEmpty().ifBlank { name },
            networks = broadcast,
            subtitle = "Round $period",
            summary = if (stopped) ftype?.str("description").orEmpty().ifEmpty { "Play complete" } else "",
            eventName = name,
            leader = if (state == GameState.PRE) "" else leader(leaderboard),
        ))
    }

    /** Pill for a live event whose round is not in play, based on the status type name. */
    private fun stoppedPill(round: Int, name: String?): String = when {
        // Without a status name there is nothing to tell a suspension or delay apart, so the plain
        // round label is shown.
        name == null -> "R$round"
        "SUSPEND" in name -> "Suspended"
        "DELAY" in name -> "Delayed"
        else -> "R$round done"
    }

    /**
     * The leading score with who holds it. Players tied for the lead are the run of equal scores
     * at the top: one or two are named, more show as the first name plus a count.
     */
    fun leader(players: List<JsonObject>): String {
        val top = players.firstOrNull() ?: return ""
        // A blank or missing score at the top means no leader line at all, rather than names with
        // no score.
        val score = top.str("score")?.takeIf { it.isNotBlank() } ?: return ""
        // Only the consecutive run of players from the top whose score string equals the leader's
        // is taken, so the list must already be in leaderboard order. The comparison is on raw
        // text, so "-5" and "-05" would not count as tied.
        val tied = players.takeWhile { it.str("score") == score }
        val names = tied.map { p -> p.obj("athlete").let { a -> UfcCards.surname(a?.str("shortName"), a?.str("displayName")) } }
        val who = when (names.size) {
            1 -> names[0]
            2 -> "${names[0]}, ${names[1]}"
            else -> "${names[0]} +${names.size - 1}"
        }
        return "$who $score"
    }

    /**
     * "Leader: …" / "Leaders: …" for a started tournament with a known leader, unless hidden.
     */
    fun leaderLine(g: Game, hidden: Boolean): String? {
        if (g.league.kind != League.Kind.TOURNAMENT || hidden || g.state == GameState.PRE || g.leader.isEmpty()) return null
        val top = g.leader
        // A comma or " +" in the leader text is what leader() writes for two or more tied names,
        // so either one picks the plural label.
        return "${if (',' in top || " +" in top) "Leaders" else "Leader"}: $top"
    }

    /** Weekday abbreviation of the start, in US Eastern time. */
    fun firstDay(g: Game): String =
        g.start.atZone(US_EASTERN).format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH))

    /**
     * While every live event is between rounds, data may be as old as [BETWEEN_ROUNDS].
     */
    fun maxAge(games: List<Game>, espn: Duration): Duration {
        val live = games.filter { it.state == GameState.LIVE }
        // Every live event must be in a break before the looser limit applies; a single event in
        // play keeps the feed's own age.
        if (live.isEmpty() || live.any { !it.inBreak }) return espn
        // maxOf keeps the feed's age whenever it is already longer, so the limit is only ever
        // loosened. For example, a 60-minute feed age stays 60, while 2 minutes becomes 30.
        return maxOf(espn, BETWEEN_ROUNDS)
    }

    private fun JsonObject.obj(key: String) = this[key] as? JsonObject
    private fun JsonObject.arr(key: String) = this[key] as? JsonArray
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}
