package com.taldeno.gameday.ui

import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The start label for a game, in an explicit [zone].
 *
 * A start on [today] or on the row's own [date] shows only the time; tomorrow
 * reads "Tmrw 7:20 PM", anything else gets its weekday, e.g. "Wed 9:00 PM".
 */
fun startLabel(
    start: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
    date: LocalDate? = null,
    locale: Locale = Locale.getDefault(),
): String {
    val local = start.atZone(zone)
    // The row's own date lets a game under a dated header skip the redundant weekday.
    if (local.toLocalDate() == today || local.toLocalDate() == date) return local.format(DateTimeFormatter.ofPattern("h:mm a", locale))
    return if (local.toLocalDate() == today.plusDays(1))
        "Tmrw " + local.format(DateTimeFormatter.ofPattern("h:mm a", locale))
    else
        local.format(DateTimeFormatter.ofPattern("EEE h:mm a", locale))
}

/** Rows for a single [league]; see the set overload. */
fun leagueRows(
    all: List<GameRow>,
    league: League,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
    locale: Locale = Locale.getDefault(),
): List<GameRow> = leagueRows(all, setOf(league), zone, today, locale)

/**
 * The games of [leagues] from [all], deduplicated by id, regrouped into
 * "Live Now", "Just finished" and one row per upcoming start date.
 */
fun leagueRows(
    all: List<GameRow>,
    leagues: Set<League>,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
    locale: Locale = Locale.getDefault(),
): List<GameRow> {
    // The same game can appear in several incoming rows; only its first occurrence is kept.
    val games = all.flatMap { it.games }
        .filter { it.game.league in leagues }
        .distinctBy { it.game.id }
    // Wall cards first, then earliest start, then red-zone games on ties; each bucket below keeps
    // this order.
    val ordered = games
        .sortedWith(
            compareByDescending<GameView> { it.game.isWallCard }
                .thenBy { it.game.start }
                .thenByDescending { it.game.isRedZone },
        )
    val rows = mutableListOf<GameRow>()
    // The sort is stable, so games not in a break come first while keeping the earlier order
    // within each group.
    val live = ordered.filter { it.game.state == GameState.LIVE }.sortedWith(compareBy { it.game.inBreak })
    if (live.isNotEmpty()) rows.add(GameRow("Live Now", live))
    // Finished games run newest start first, unlike the other rows.
    val done = ordered.filter { it.game.state == GameState.POST }.sortedByDescending { it.game.start }
    if (done.isNotEmpty()) rows.add(GameRow("Just finished", done))
    // Games in any other state appear in no row.
    val pre = ordered.filter { it.game.state == GameState.PRE }
    // Upcoming games are bucketed by their local start date, in date order.
    pre.groupBy { it.game.start.atZone(zone).toLocalDate() }.toSortedMap().forEach { (date, bucket) ->
        val label = when (date) {
            // Only upcoming rows get "Today" or "Tomorrow"; every other date shows its full
            // weekday and day.
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> date.format(DateTimeFormatter.ofPattern("EEEE d MMM", locale))
        }
        // The date is passed on so startLabel can drop the weekday for games in this row.
        rows.add(GameRow(label, bucket, date))
    }
    return rows
}
