package com.taldeno.gameday.walls

import com.taldeno.gameday.GameView
import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Quality
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.match.US_EASTERN

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Builds the NFL Sunday and league Matchday wall cards and lays out their walls. */
internal object GameWalls {

    /** Whether an id belongs to a Sunday Wall or Matchday Wall card. */
    fun isCard(id: String) = id.startsWith("NFL:sunday:") || MATCHDAY in id

    /** The NFL Sunday Wall card. */
    fun isSunday(g: Game) = g.id.startsWith("NFL:sunday:")

    /** A league's Matchday Wall card. */
    fun isMatchday(g: Game) = MATCHDAY in g.id

    /**
     * The wall cards for the fetched games: the Sunday Wall when NFL is followed and not hidden,
     * and a Matchday Wall for each followed matchday league.
     */
    fun cards(fetched: List<Game>, leagues: Collection<League>, now: Instant, hideSunday: Boolean): List<Game> {
        // A hidden Sunday card, or an unfollowed NFL, skips the Sunday lookup entirely.
        val sundays = if (hideSunday || League.NFL !in leagues) null else sundayCard(fetched, now)
        val matchdays = MATCHDAY_LEAGUES
            .filter { it in leagues }
            .mapNotNull { matchdayCard(fetched, it, now) }
        // The Sunday card, when present, always comes first, followed by matchday cards in
        // MATCHDAY_LEAGUES order.
        return listOfNotNull(sundays) + matchdays
    }

    /** How soon a game must be due to start to count toward a card. */
    val SOON: Duration = Duration.ofHours(3)

    /** How recently a finished game must have started to still count toward a card. */
    val RECENT: Duration = Duration.ofHours(3)

    /** How far ahead a match counts as up next. */
    val UP_NEXT: Duration = Duration.ofHours(12)

    /** A game still waiting this long after its start no longer counts as to come. */
    private val STALE = Duration.ofHours(2)

    /** Order by start, then home team, then game id. */
    private val BY_START =
        compareBy<GameView>({ it.game.start }, { it.game.home?.short }, { it.game.id })

    /** The Sunday Wall card, or `null` when it is not Sunday in US Eastern time or too few games are on. */
    fun sundayCard(fetched: List<Game>, now: Instant): Game? {
        val date = now.atZone(US_EASTERN).toLocalDate()
        if (date.dayOfWeek != DayOfWeek.SUNDAY) return null
        // Games are kept by their Eastern calendar date, the same day used for the Sunday check
        // and the card id.
        val all = fetched.filter { it.league == League.NFL && !it.isEventCard && it.start.atZone(US_EASTERN).toLocalDate() == date }.distinctBy { it.id }
        return card(
            id = "${SUNDAY_PREFIX}$date",
            league = League.NFL,
            title = "Sunday Wall",
            all = all,
            minCount = SUNDAY_GAMES,
            now = now,
            toCome = { toCome(it, now) },
            unit = "game",
        )
    }

    /** A league's Matchday Wall card, when enough of its matches are on at once to be worth showing. */
    fun matchdayCard(fetched: List<Game>, league: League, now: Instant): Game? {
        val all = fetched.filter { it.league == league && !it.isEventCard }.distinctBy { it.id }
        // The card id carries the UTC date.
        val date = now.atZone(ZoneOffset.UTC).toLocalDate()
        return card(
            id = "${league.name}$MATCHDAY$date",
            league = league,
            title = "Matchday Wall",
            all = all,
            minCount = MATCHDAY_GAMES,
            now = now,
            toCome = { toCome(it, now) && it.start.isBefore(now + UP_NEXT) },
            unit = "match",
        )
    }

    /** Live, due to start soon, or finished recently — the window a card covers. */
    private fun inWindow(g: Game, now: Instant): Boolean = when (g.state) {
        GameState.LIVE -> true
        // A pending game counts only if it starts within SOON and is not more than STALE past its
        // start. A game still PRE 2.5 hours after kickoff is left out.
        GameState.PRE -> g.start.isBefore(now + SOON) && toCome(g, now)
        // Finished games count by start time. One that started 4 hours ago drops out even if it
        // ended minutes ago.
        GameState.POST -> g.start.isAfter(now - RECENT)
    }

    /** Not started yet, and not past its start by more than [STALE]. */
    private fun toCome(g: Game, now: Instant) = g.state == GameState.PRE && g.start.isAfter(now - STALE)

    /**
     * One card for a set of games, or `null` when the window has too little in it to be worth a page. [unit]
     * is what the counts are of — a game, a match.
     */
    private fun card(
        id: String,
        league: League,
        title: String,
        all: List<Game>,
        minCount: Int,
        now: Instant,
        toCome: (Game) -> Boolean,
        unit: String,
    ): Game? {
        val games = all.filter { inWindow(it, now) }
        // The minimum counts recently finished games too. For example, two finished games plus one
        // due to start still meet a minimum of 3.
        if (games.size < minCount) return null
        // The earliest start in the window, taken before the all-finished check, becomes the
        // card's start.
        val when_ = games.minOf { it.start }
        // A window holding only finished games yields no card. The card only shows while something
        // is live or still to come.
        if (games.all { it.state == GameState.POST }) return null

        // Counted over all games, not only the window. For the Matchday card, toCome also caps
        // this at UP_NEXT ahead.
        val toGo = all.count(toCome)
        val live = all.count { it.state == GameState.LIVE }
        // The card is LIVE if any game is live, and PRE otherwise. It is never POST, because an
        // all-finished window returned null above.
        return Game(
            id = id,
            league = league,
            start = when_,
            state = if (live > 0) GameState.LIVE else GameState.PRE,
            home = null,
            away = null,
            awayScore = null,
            homeScore = null,
            networks = emptyList(),
            title = title,
            detail = counts(live, toGo, unit),
            eventName = title,
            gamesLive = live,
        )
    }

    /** The card's status line: how many are live and how many are still to come. */
    private fun counts(live: Int, next: Int, unit: String): String {
        val now = "$live ${plural(unit, live)} live".takeIf { live > 0 }
        // When some are live, the unit is dropped from the second part. counts(2, 3, "game") gives
        // "2 games live · 3 to come", and counts(0, 1, "match") gives "1 match to come". With both
        // zero the line is empty.
        val soon = "$next ${if (live > 0) "" else "${plural(unit, next)} " }to come".takeIf { next > 0 }
        return listOfNotNull(now, soon).joinToString(" · ")
    }

    /** [unit] in the plural unless [n] is one; enough for "game" and "match". */
    private fun plural(unit: String, n: Int) = if (n != 1) unit + if (unit.endsWith("ch")) "es" else "s" else unit

    /**
     * Lay out the NFL Sunday Wall: RedZone and whip-around channels, then live games and the games
     * starting soon.
     */
    fun sunday(
        card: Game,
        views: List<GameView>,
        redZone: GameView?,
        whips: List<Channel>,
        at: Inputs,
    ): Wall {
        val sunday = at.now.atZone(US_EASTERN).toLocalDate()
        // The Eastern date of now picks the day. A game listed under several views keeps only its
        // first view.
        val list = views.filter { it.game.league == League.NFL && !it.game.isEventCard }.filter { it.game.start.atZone(US_EASTERN).toLocalDate() == sunday }.distinctBy { it.game.id }

        val live = list.filter { it.game.state == GameState.LIVE }.sortedWith(BY_START)
        val soon = list.filter { it.game.state == GameState.PRE }.sortedWith(BY_START)

        val sync = HashSet<Long>()
        val redZo = redZone?.streams
            ?.takeIf { it.isNotEmpty() }
            ?.let { s ->
                val top = s.first()
                // All RedZone channels are claimed before the whip-around tiles are built. That
                // keeps them out of the whip-around row as well as out of the game tiles.
                sync += s.map { it.channel.id }
                val net = top.net ?: where(top.channel)
                WallTile(
                    channel = top.channel,
                    title = "NFL RedZone",
                    detail = more(net, s.size - 1),
                    label = "NFL RedZone · $net",
                    section = WHIP,
                    broadcast = true,
                    backups = s.drop(1).map { it.channel },
                    view = redZone,
                )
            }

        // This must run after the RedZone block, so that sync already holds the RedZone channels.
        val rest = whipTiles(whips, League.NFL, listOf(sunday), sync, at)

        return build(
            kind = WallKind.SUNDAY,
            id = card.id,
            title = "NFL Sunday",
            whip = listOfNotNull(redZo) + rest,
            whipTitle = "RedZone & whip-around",
            live = live,
            liveTitle = "Live games",
            later = soon,
            laterTitle = "Starting soon",
            sync = sync,
            at = at,
            unit = "game",
        )
    }

    /**
     * Lay out one league's Matchday Wall: whip-around channels, then live matches and the matches
     * up next.
     */
    fun matchday(card: Game, views: List<GameView>, whips: List<Channel>, at: Inputs): Wall {
        val league = card.league
        val all = views.filter { it.game.league == league && !it.game.isEventCard }.distinctBy { it.game.id }

        val live = all.filter { it.game.state == GameState.LIVE }.sortedWith(BY_START)
        val soon = all.filter { it.game.state == GameState.PRE && it.game.start.isBefore(at.now + UP_NEXT) }.sortedWith(BY_START)

        // Whip-around channels are matched against every day a listed match falls on, or today when
        // nothing is listed.
        val days = (live + soon).map { it.game.start.atZone(US_EASTERN).toLocalDate() }.ifEmpty { listOf(at.now.atZone(US_EASTERN).toLocalDate()) }.distinct()
        val sync = HashSet<Long>()
        val tiles = whipTiles(whips, league, days, sync, at)

        return build(
            kind = WallKind.MATCHDAY,
            id = card.id,
            title = league.title,
            whip = tiles,
            whipTitle = "Whip-around",
            live = live,
            liveTitle = "Live matches",
            later = soon,
            laterTitle = "Up next",
            sync = sync,
            at = at,
            unit = "match",
        )
    }

    /**
     * Assemble a Wall from the pieces the two cards laid out the same way.
     *
     * A game with no free stream is still named in its section, as having no stream yet.
     */
    private fun build(
        kind: WallKind,
        id: String,
        title: String,
        whip: List<WallTile>,
        whipTitle: String,
        live: List<GameView>,
        liveTitle: String,
        later: List<GameView>,
        laterTitle: String,
        sync: MutableSet<Long>,
        at: Inputs,
        unit: String,
    ): Wall {
        // Live tiles are built before later tiles and share one claimed set. A channel carrying
        // both a live and an upcoming game therefore goes to the live game.
        val liveTiles = live.mapNotNull { gameTile(it, LIVE, sync, at) }
        // Games are matched to tiles by id, so a live game dropped by gameTile is still listed by
        // title.
        val liveQuiet = live.filter { g -> liveTiles.none { it.view?.game?.id == g.game.id } }.map { GameFace.title(it.game) + " · no stream yet" }
        // A game whose every stream was claimed earlier gets no tile. It reappears below as a "no
        // stream yet" line.
        val laterTiles = later.mapNotNull { gameTile(it, NEXT, sync, at) }
        val laterQuiet = later.filter { g -> laterTiles.none { it.view?.game?.id == g.game.id } }.map { GameFace.title(it.game) + " · " + it.game.start.atZone(at.zone).format(CLOCK) + " · no stream yet" }

        // The liveliest live tile, scored by a goal and the heat of its badges.
        val alive = liveTiles.mapNotNull { t ->
            val gv = t.view ?: return@mapNotNull null
            val f = GameFace.of(gv.game, at.hidden(gv), t.pulse, at.now)
            // Tiles with neither a goal nor a badge never become the liveliest one, so alive is
            // null when nothing stands out.
            if (f.goal == null && f.badges.isEmpty()) return@mapNotNull null
            // A goal outweighs the badges unless their heat weights together exceed 10. Ties go to
            // the first maximal tile, in live order.
            val score = (if (f.goal != null) 10 else 0) + f.badges.sumOf { it.heat.weight }
            val reason = if (f.goal != null) "Goal · ${t.title}" else "${f.badges.first().label} · ${t.title}"
            Triple(t, reason, score)
        }.maxByOrNull { it.third }

        val counts = listOfNotNull(
            "${live.size} ${plural(unit, live.size)} live".takeIf { live.isNotEmpty() },
            "${later.size} to come".takeIf { later.isNotEmpty() },
            "${whip.size} whip-around".takeIf { whip.isNotEmpty() },
        ).joinToString(" · ")

        return Wall(
            kind = kind,
            gameId = id,
            title = title,
            subtitle = counts,
            sections = listOfNotNull(
                whip.takeIf { it.isNotEmpty() }?.let { WallSection(whipTitle, listOf(WallRow(it))) },
                live.takeIf { it.isNotEmpty() }?.let { WallSection(liveTitle, listOf(WallRow(liveTiles)), true, liveQuiet) },
                later.takeIf { it.isNotEmpty() }?.let { WallSection(laterTitle, listOf(WallRow(laterTiles)), true, laterQuiet) },
            ),
            hint = "OK plays  ·  hold OK adds a $unit to Channel Hopper  ·  in the player ↓ brings the wall back, holding Play/Pause flips to the last one",
            nudge = alive?.second,
            nudgeOn = alive?.first?.channel?.id,
        )
    }

    /**
     * One game as a tile, on its preferred stream, skipping channels another tile here has already
     * claimed; `null` when no stream is left.
     */
    private fun gameTile(
        gv: GameView,
        section: String,
        sync: MutableSet<Long>,
        at: Inputs,
    ): WallTile? {
        val good = at.good(gv.game.id)
        val freeOnes = gv.streams.filter { it.channel.id !in sync }
            .sortedBy { if (good == null || it.channel.id != good) 1 else 0 }
        val carriage = freeOnes.firstOrNull() ?: return null
        // Every free carrier of this game is claimed, not just the one shown. A later tile can
        // then never open a channel that is already listed here as an alternative.
        sync += freeOnes.map { it.channel.id }

        val title = GameFace.title(gv.game)
        val net = carriage.net ?: where(carriage.channel)
        return WallTile(
            channel = carriage.channel,
            title = title,
            detail = more(net, freeOnes.size - 1),
            label = "$title · $net",
            section = section,
            broadcast = false,
            face = TileFace.GAME,
            connecting = title,
            backups = freeOnes.drop(1).map { it.channel },
            view = gv,
            // No pulse for a game whose score is hidden.
            pulse = at.pulse(gv.game.id)?.takeIf { !at.hidden(gv) },
        )
    }

    /**
     * One tile per whip-around show, however many channels carry it, leaving out RedZone and
     * channels already claimed.
     */
    private fun whipTiles(
        whips: List<Channel>,
        league: League,
        days: List<LocalDate>,
        sync: MutableSet<Long>,
        at: Inputs,
    ): List<WallTile> =
        WhipAround.forLeague(whips, league, days, at.dates, at.text)
            .filter { (ch, w) -> w.kind != WhipKind.REDZONE && ch.id !in sync }
            .groupBy { it.second.kind to it.second.title }
            .entries.sortedBy { it.key.first.ordinal }
            .mapNotNull { (_, carriers) ->
                // The league's home countries first, then the better sports channel.
                val carried = carriers.map { it.first }
                    .sortedWith(compareBy<Channel> { league.homeCountries.indexOf(it.country).let { i -> if (i < 0) Int.MAX_VALUE else i } }.thenByDescending { Quality.sportsScore(it.norm, it.catNorm, it.name) })
                // The whole group is claimed, so game tiles built later skip every channel that
                // carries this show.
                sync += carried.map { it.id }

                // The carriers are sorted by home country, then sports score, so the first one is
                // the best pick. A group always has at least one.
                val pick = carried.first()
                val title = carriers.first().second.title
                // Empty parts are dropped and a country equal to the group title shows once. For
                // example "UK" and "UK" give just "UK".
                val pickNet = listOf(where(pick), pick.country).filter { it.isNotEmpty() }.distinct().joinToString(" · ")
                val more = more(pickNet, carried.size - 1)
                WallTile(
                    channel = pick,
                    title = title,
                    detail = more,
                    label = "$title · ${league.short} · ${where(pick)}",
                    section = WHIP,
                    broadcast = false,
                    connecting = "$title · ${league.short}",
                    backups = carried.drop(1),
                    hopperTitle = "$title · ${league.short}",
                )
            }

    /**
     * Where a channel is: its group title without PPV/VIP/EXCLUSIVE tags, or its cleaned name when
     * nothing is left of that.
     */
    private fun where(c: Channel): String {
        val r = Names.groupTitle(c.category).first
            .replace(PPV_VIP, "").replace(SPACES, " ").trim()
        // When the group title is nothing but tags, the cleaned channel name stands in, cut to 24
        // characters.
        return r.ifEmpty { Text.clean(c.name).take(24) }
    }

    /**
     * Two spaces then the count of other carriers. more("X", 2) gives "X  +2", and n of 0 leaves
     * sub as is.
     */
    private fun more(sub: String, n: Int) = if (n > 0) "$sub  +$n" else sub

    private val PPV_VIP = Regex("\\b(PPV|VIP|EXCLUSIVE)\\b", RegexOption.IGNORE_CASE)
    private val SPACES = Regex("\\s+")

    private const val MATCHDAY = ":matchday:"
    private const val NEXT = "NEXT"
    private const val LIVE = "LIVE"
    private const val WHIP = "WHIP-AROUND"

    /** Heat a goal adds when picking the liveliest game. */
    private const val GOAL_WEIGHT = 10

    /** The leagues that get a Matchday Wall card. */
    val MATCHDAY_LEAGUES = listOf(League.EPL, League.BUNDESLIGA, League.LALIGA, League.SERIEA, League.UCL, League.ALEAGUE)

    /** Id prefix of the Sunday Wall card. */
    const val SUNDAY_PREFIX = "NFL:sunday:"
    /** Fewest Sunday games in the window for a Sunday Wall card. */
    const val SUNDAY_GAMES = 2

    /** Fewest matches in the window for a Matchday Wall card. */
    const val MATCHDAY_GAMES = 3

    /**
     * An English locale keeps the AM/PM marker the same whatever the device locale is.
     */
    private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    /**
     * Everything a wall is built against: the time, whether a game's score is hidden, the preferred
     * channel for a game, score pulses, whip-around dates and text, and the zone times are shown in.
     */
    class Inputs(
        val now: Instant,
        val hidden: (GameView) -> Boolean,
        val good: (String) -> Long? = { null },
        val pulse: (String) -> Pulse? = { null },
        /** The dates a whip-around channel is on. */
        val dates: (Channel) -> List<LocalDate> = { emptyList() },
        /** The text a channel is read by. */
        val text: (Channel) -> String = { it.name },
        /** The zone start times are shown in. */
        val zone: ZoneId = ZoneId.systemDefault(),
    )
}
