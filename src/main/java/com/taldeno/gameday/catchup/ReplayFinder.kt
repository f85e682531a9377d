package com.taldeno.gameday.catchup

import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.ServerClock
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Networks
import com.taldeno.gameday.match.StreamOption
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.sports.Wrestling
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Works out which games can be started from the top on this device, and where
 * in the archive each one sits.
 */
object ReplayFinder {

    /** How many whole minutes [requestStart] steps back looking for a start the server honours. */
    private const val MAX_STEP_BACK = 120

    /** How far before a game's start an offer opens. */
    val LEAD: Duration = Duration.ofMinutes(5)

    /** How long a finished game is kept for replay. */
    val KEEP_FINISHED: Duration = Duration.ofDays(7)

    /**
     * Locale.ROOT keeps the digits in the log the same on every device.
     */
    private val HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    /**
     * Expected running time of a game, by league and, where it matters, by
     * event or session.
     */
    fun lengthOf(game: Game): Duration {
        val min: Long = when (game.league) {
            League.NFL, League.MLB, League.BBL, League.WBBL -> 210

            League.NCAAF -> 220

            League.NBA, League.NHL, League.NCAAH -> 165

            League.NCAAB -> 150

            League.EPL, League.UCL, League.ALEAGUE, League.LALIGA,
            League.SERIEA, League.BUNDESLIGA, League.MLS -> 125

            League.RUGBY_TESTS, League.SUPER_RUGBY, League.RUGBY_CHAMPIONSHIP,
            League.PREM_RUGBY, League.URC -> 120

            League.NRL -> 120

            League.NBL -> 135

            League.AFL -> 180

            League.CRICKET_AUS, League.CRICKET_INTL, League.SHEFFIELD_SHIELD ->
                if (game.eventName.startsWith("T20") || game.eventName == "Twenty20") 210
                else 480

            // Sessions other than "SR", "SS" and "Race" get 75 minutes.
            League.F1 -> when (game.raceKey) {
                "SR", "SS" -> 60
                "Race" -> 150
                else -> 75
            }

            League.UFC -> if (game.raceKey == "Prelims") 150 else 180

            League.BOXING -> if (game.raceKey == "Prelims") 150 else 300

            League.GOLF, League.ATP, League.WTA -> 600

            League.NASCAR -> if (game.raceKey == "Race") 240 else 90

            League.INDYCAR -> if (game.raceKey == "Race") 180 else 90

            // Wrestling lengths come from Wrestling.length, truncated to whole minutes.
            League.WWE, League.AEW, League.WRESTLING -> Wrestling.length(game).toMinutes()
        }
        return Duration.ofMinutes(min)
    }

    /** Whether the network behind [o] is known to have carried this game. */
    fun isCertain(o: StreamOption, game: Game, confirmed: Set<String>): Boolean {
        // A stream that names no network is taken as it is.
        val net = o.net ?: return true
        val league = game.league

        // For these leagues a fallback network counts only once confirmed.
        if (league.homeFirst) {
            val seasons = Networks.leagueFallback[league].orEmpty()
            // A network in the league's fallback list is decided here by confirmation alone,
            // before the game's own broadcast list is consulted.
            if (seasons.any { it.label == net }) return net in confirmed
        }

        // A network the game's own broadcast list names decides by whether it is national.
        val card = game.networks.mapNotNull { Networks.forBroadcast(it) }.firstOrNull { it.label == net }
        // The first matching broadcast card decides, so a local network named by the game yields
        // false.
        if (card != null) return card.national

        // Legacy leagues accept any of their fallback networks.
        if (league in League.LEGACY) return Networks.leagueFallback[league].orEmpty().any { it.label == net }

        // A named network that matches nothing above is never counted as certain.
        return false
    }

    /**
     * May this game be started from the top, and if so where.
     *
     * [now] is taken as a parameter rather than read from the clock here.
     */
    fun kickoff(
        game: Game,
        streams: List<StreamOption>,
        confirmed: Set<String>,
        now: Instant,
        /** Channel id to prefer among the usable streams, if any. */
        pinned: Long? = null,
    ): KickoffCheck {
        // A game whose start is still ahead is refused even if its state is no longer PRE.
        if (game.state == GameState.PRE || game.start > now) {
            return KickoffCheck(null, KickoffReason.NOT_STARTED, game)
        }

        // Tournament leagues are never offered a restart.
        if (game.league.kind == League.Kind.TOURNAMENT)
            return KickoffCheck(null, KickoffReason.UNCONFIRMED, game)

        // Only channels that keep an archive can replay; with none, the result is NO_ARCHIVE_COPY
        // before certainty is checked.
        val eligible = streams.filter { it.channel.archiveDays > 0 }
            .ifEmpty { return KickoffCheck(null, KickoffReason.NO_ARCHIVE_COPY, game) }

        // Of the archived streams only those passing isCertain remain; if none do, the reason is
        // UNCONFIRMED.
        val certain = eligible.filter { isCertain(it, game, confirmed) }
            .ifEmpty { return KickoffCheck(null, KickoffReason.UNCONFIRMED, game) }

        // The pinned channel wins if it is usable, otherwise the first usable one.
        val s = pinned?.let { p -> certain.firstOrNull { it.channel.id == p } } ?: certain.first()

        val days = s.channel.archiveDays
        // Oldest start the archive still holds, with five minutes' margin.
        val floor = now.minus(days.toLong(), ChronoUnit.DAYS).plusMillis(300_000)
        // A game before the floor cannot be offered even though a usable stream was found.
        if (game.start < floor) {
            return KickoffCheck(null, KickoffReason.OUTSIDE_WINDOW, game)
        }

        // Only finished games get an end, set from the expected length; a live game has none.
        val end = if (game.state == GameState.POST) game.start.plus(lengthOf(game)) else null
        return KickoffCheck(
            KickoffOption(
                streamId = s.channel.id,
                archiveDays = days,
                source = s.net ?: Text.clean(s.channel.name),
                kickoff = game.start,
                from = maxOf(game.start.minus(LEAD), TimeshiftCursor.ceilMinute(floor)),
                end = end,
                race = game.league.isEvent,
            ), KickoffReason.OK, game,
        )
    }

    /**
     * Re-test one game against whatever the list holds now.
     *
     * Gives [KickoffReason.NO_GAME] when the game is no longer anywhere in
     * memory.
     */
    fun lookup(
        gameId: String,
        rows: List<GameRow>,
        finished: List<Game>,
        streamsFor: (Game) -> List<StreamOption>,
        confirmed: (String) -> Set<String>,
        now: Instant,
        /** Channel id to prefer among the usable streams, if any. */
        pinned: Long? = null,
    ): KickoffCheck {
        val live = rows.asSequence().flatMap { it.games }.firstOrNull { it.game.id == gameId }
        // A kept finished copy is preferred over the live row's game, so a game that has ended is
        // judged by its finished state.
        val game = finished.firstOrNull { it.id == gameId }
            ?: live?.game
            ?: return KickoffCheck(null, KickoffReason.NO_GAME)
        // The row's own streams are used when it has any.
        val streams = live?.streams?.ifEmpty { null } ?: streamsFor(game)
        return kickoff(game, streams, confirmed(gameId), now, pinned)
    }

    /**
     * Merge the finished games just fetched into those kept, and drop what
     * started longer than [KEEP_FINISHED] ago.
     */
    fun keepFinished(fresh: List<Game>, kept: List<Game>, now: Instant): List<Game> {
        // `fresh` rides ahead of `kept` because `distinctBy` keeps the first
        // occurrence, so the copy just fetched wins.
        val merged = (fresh.filter { it.state == GameState.POST } + kept)
            .distinctBy { it.id }
        // A game that started exactly KEEP_FINISHED ago is dropped, since the test is strictly
        // later.
        val horizon = now.minus(KEEP_FINISHED)
        return merged.filter { it.start > horizon }
    }

    /**
     * The instant the server will be asked for to start at [from]: [from]
     * floored to the minute, then stepped back a minute at a time until the
     * server's start string round-trips to the same instant, for at most
     * [MAX_STEP_BACK] steps.
     */
    fun requestStart(from: Instant, zone: ZoneId): Instant {
        // Seconds are dropped first, so every instant tried is a whole minute.
        var t = TimeshiftCursor.floorMinute(from)
        for (i in 0 until MAX_STEP_BACK) {
            // A start is honoured only if printing it and parsing it back gives the same instant;
            // a minute that does not round-trip is skipped by stepping one minute earlier.
            if (ServerClock.parseStart(ServerClock.startString(t, zone), zone) == t) return t
            t = t.minusSeconds(60)
        }
        // After MAX_STEP_BACK failed tries this returns a minute two hours before the floored
        // start, untested.
        return t
    }

    /**
     * The cursor a start-of-game offer opens on. The request starts at a
     * minute the server honours, and the gap up to the real start is carried
     * as an offset on the request.
     */
    fun cursorFor(o: KickoffOption, zone: ZoneId, now: Instant, d: Long): TimeshiftCursor {
        val printedAt = requestStart(o.from, zone)
        val c = TimeshiftCursor.start(printedAt, now, o.archiveDays, d, o.end)
        // Positive only when the floored minute falls before the real start; then the cursor opens
        // at the printed minute and the offset carries the gap, e.g. start 19:03:30 printed as
        // 19:03 gives 30000 ms.
        val shift = (o.from.toEpochMilli() - printedAt.toEpochMilli()).takeIf { it > 0 } ?: return c
        return c.copy(request = c.request.copy(offsetMs = shift))
    }

    fun origin(o: KickoffOption) = if (o.race) "the start" else "kick-off"

    fun itemTitle(o: KickoffOption) = "Watch from ${origin(o)}"

    /**
     * The score-hiding predicate, which also hides the score of the game being
     * replayed when [replayingId] is set.
     */
    fun hideScore(base: (GameView) -> Boolean, replayingId: String?): (GameView) -> Boolean {
        val id = replayingId ?: return base
        // The replayed game's score stays hidden even when base would show it.
        return { gv -> base(gv) || gv.game.id == id }
    }

    /** A one-line summary of a kickoff check for the log. */
    fun logLine(
        game: Game?, check: KickoffCheck,
        zone: ZoneState, zoneId: ZoneId?,
        local: ZoneId = ZoneId.systemDefault(),
    ): String {
        val z = when (zone) {
            // A zone marked KNOWN but with no id still logs "unknown".
            ZoneState.KNOWN -> zoneId?.id ?: "unknown"
            ZoneState.FETCHING -> "fetching"
            ZoneState.UNKNOWN, ZoneState.NONE -> "unknown"
        }
        val opt = check.option
        // An OK result without a known zone is reported as such.
        val reason =
            if (check.reason == KickoffReason.OK && zone != ZoneState.KNOWN) "no-zone"
            else check.reason.word
        return "KICKOFF check: " +
            "game=${game?.headline() ?: "?"} " +
            "option=${opt?.streamId ?: "none"} " +
            "days=${opt?.archiveDays ?: 0} " +
            "zone=$z kickoff=${game?.start?.atZone(local)?.format(HH_MM) ?: "?"} " +
            "reason=$reason"
    }

}
