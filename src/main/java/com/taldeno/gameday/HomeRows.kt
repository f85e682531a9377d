package com.taldeno.gameday

import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup
import java.time.Duration
import java.time.Instant

/**
 * How the Home screen is split into carousels. It is a pure function, so it is easy to test.
 * Every row is a filter over the same list of games.
 *
 *  - **My Teams**, **Live Now**, **Just finished** and **Starting Soon** come first.
 *  - Then **one row per league**, in the given league order.
 *  - When too many leagues would be on screen ([MAX_LEAGUE_CHIPS]), leagues of the same sport
 *    are merged into one row labelled by the sport.
 */
object HomeRows {

    const val LIVE_NOW = "Live Now"
    const val JUST_FINISHED = "Just finished"

    /**
     * When more leagues than this would be on screen, league rows are merged into one row per
     * sport ([bySport]).
     */
    const val MAX_LEAGUE_CHIPS = 8

    fun build(
        all: List<GameView>,
        hasFavorites: Boolean,
        order: List<League>,
        now: Instant,
    ): List<GameRow> {
        // Pre-match games starting within three hours go to "Starting Soon"; later ones go to
        // their league row.
        val soon = now.plus(Duration.ofHours(3))
        // Leagues missing from order get a null rank, and compareBy sorts null before any index,
        // so they come first on ties.
        val rank = order.withIndex().associate { (i, league) -> league to i }
        // Ties on start time fall back to league order, e.g. two 19:00 games follow the position
        // of their leagues in order.
        val byTime = compareBy<GameView> { it.game.start }.thenBy { rank[it.game.league] }
        val byInterest = compareByDescending<GameView> { bigMatchup(it) }
        val byFinished = finishedOrder(rank)
        // League rows lead with wall cards, then red-zone games, then by start time.
        val byCurated = compareByDescending<GameView> { it.game.isWallCard }
            .thenByDescending { it.game.isRedZone }
            .then(byTime)

        val out = mutableListOf<GameRow>()
        // Wall cards never appear in the top rows; the league rows read from all, not pool, so
        // wall cards still reach them.
        val pool = all.filterNot { it.game.isWallCard }

        val working = pool.filter { it.game.state != GameState.POST }
        val finished = pool.filter { it.game.state == GameState.POST }

        // (1) Cross-sport rows at the top. My Teams is shown even when empty if the user has
        // favorites.
        val myTeams = working.filter(GameView::favorite).sortedWith(byTime)
        // An empty My Teams row is still shown when the user has favorites.
        if (myTeams.isNotEmpty() || hasFavorites) out += GameRow("My Teams", myTeams)

        // Live Now: games not in a break first, then big matchups, then games with streams,
        // then league order and start time.
        val live = working
            .filter { it.game.state == GameState.LIVE }
            .sortedWith(
                compareBy<GameView> { it.game.inBreak }
                    .thenByDescending { bigMatchup(it) }
                    .thenByDescending { it.streams.isNotEmpty() }
                    .thenBy { rank[it.game.league] }
                    .thenBy { it.game.start },
            )
        if (live.isNotEmpty()) out += GameRow(LIVE_NOW, live)

        // Finished games skip the working filters, so a finished favorite is listed here rather
        // than in My Teams.
        if (finished.isNotEmpty()) {
            out += GameRow(JUST_FINISHED, finished.sortedWith(byFinished))
        }

        // Starting Soon: big matchups first, then by start time.
        val kickingOff = working
            .filter { it.game.state == GameState.PRE && it.game.start.isBefore(soon) }
            .sortedWith(byInterest.then(byTime))
        if (kickingOff.isNotEmpty()) out += GameRow("Starting Soon", kickingOff)

        // (2) One carousel per league with wall cards, red-zone games or later pre-match games.
        // Empty rows stay hidden.
        val byLeague = order.mapNotNull { league ->
            val games = all
                .filter {
                    // A game can sit in both a top row and its league row: a red-zone game that is
                    // live shows in Live Now and again here.
                    it.game.league == league && (
                        it.game.isWallCard || it.game.isRedZone
                            || (it.game.state == GameState.PRE && !it.game.start.isBefore(soon))
                        )
                }
                .sortedWith(byCurated)
            if (games.isEmpty()) null else league to GameRow(league.title, games)
        }

        // (3) Leagues that would be on screen: unfinished games of the top rows plus every
        // league row. Too many of them switch the league rows to sport rows.
        val leaguesOnScreen = (
            out.flatMap(GameRow::games).filter { it.game.state != GameState.POST } +
                byLeague.flatMap { it.second.games }
            ).map { it.game.league }.toSet()

        // League rows merge into sport rows only when the set of leagues on screen triggers
        // bySport; otherwise each league keeps its own row in the given order.
        return out + if (bySport(leaguesOnScreen)) bySportRows(byLeague, byCurated)
        else byLeague.map { it.second }
    }

    /**
     * True when more than [MAX_LEAGUE_CHIPS] leagues would be shown and at least one of them is
     * not a legacy league.
     */
    fun bySport(withGames: Collection<League>): Boolean =
        withGames.size > MAX_LEAGUE_CHIPS && withGames.any { it !in League.LEGACY }

    /**
     * One carousel per sport, placed where its first league row was. A sport with a single
     * league keeps that league's row.
     */
    private fun bySportRows(
        later: List<Pair<League, GameRow>>,
        byTime: Comparator<GameView>,
    ): List<GameRow> {
        val byGroup = later.groupBy { it.first.group }
        val seen = mutableSetOf<SportGroup>()
        // Only the first league of a sport emits the merged row, at that league's position; later
        // leagues of the same sport return null and drop out.
        return later.mapNotNull { (league, row) ->
            val mine = byGroup.getValue(league.group)
            when {
                // A sport with one league keeps the league's own title and games rather than being
                // relabelled by the sport.
                mine.size < 2 -> row
                seen.add(league.group) -> GameRow(
                    league.group.title,
                    mine.flatMap { it.second.games }.sortedWith(byTime),
                )

                else -> null
            }
        }
    }

    /** A red-zone game, or a game where both teams are ranked. */
    fun bigMatchup(v: GameView): Boolean =
        v.game.isRedZone || (v.game.away?.rank != null && v.game.home?.rank != null)

    /**
     * Order of the finished games: big matchups first, then the most recent start, then league
     * order.
     */
    fun finishedOrder(rank: Map<League, Int>): Comparator<GameView> {
        return compareByDescending<GameView> { bigMatchup(it) }
            .thenByDescending { it.game.start }
            .thenBy { rank[it.game.league] }
    }

    /**
     * Puts one game at the lead of the Live Now row. Without a Live Now row, a new one holding
     * just that game is inserted under My Teams (or at the top).
     */
    fun withLead(rows: List<GameRow>, id: String): List<GameRow> {
        // The game is looked up in the rows themselves, so an id found in no row leaves the rows
        // unchanged.
        val game = rows.asSequence().flatMap { it.games }.firstOrNull { it.game.id == id }
            ?: return rows
        val live = rows.indexOfFirst { it.title == LIVE_NOW }
        if (0 <= live) {
            return rows.mapIndexed { i, r ->
                if (i == live) r.copy(games = listOf(game) + r.games.filterNot { it.game.id == id }) else r
            }
        }
        // The new row goes under My Teams only when My Teams is the first row; otherwise it
        // becomes the top row.
        val at = if (rows.firstOrNull()?.title == "My Teams") 1 else 0
        return rows.take(at) + GameRow(LIVE_NOW, listOf(game)) + rows.drop(at)
    }
}
