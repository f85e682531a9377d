package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.SportGroup
import com.taldeno.gameday.match.Team

/**
 * Decides which nudge, if any, to raise for the hopper's games: hinge moments,
 * score bumps and kickoffs. Pure: takes the last [NudgeState] and an [Input],
 * returns the next state and what to do.
 *
 * Scores are compared as displayed text against a carried baseline so the first
 * look at a game stays silent.
 */
object Nudges {
    /** Nudges due for at least this long before [Input.since] are not auto-hopped. */
    const val AUTO_GRACE_MS = 5_000L
    /** One nudge advert per this long, whatever the heat. */
    const val GAP_MS = 120_000L
    const val HELD_BEHIND_MS = 60_000L
    private const val KICKOFF = "kickoff"
    private const val KICKOFF_LATE_MS = 30_000L
    const val KICKOFF_MS = 60_000L
    private const val MAX_FIRED = 400
    private const val RECHECK_MS = 10_000L

    sealed interface Out {
        data object None : Out
        data class Show(val nudge: Nudge) : Out
        data class Hop(val nudge: Nudge) : Out
    }

    /**
     * Next instant at which the clock alone can change the outcome: a kickoff lead
     * instant (some game's start minus [KICKOFF_MS]) or the cooldown's end
     * ([NudgeState.lastAt] + [GAP_MS]). Null when neither is ahead.
     */
    fun nextWake(state: NudgeState, items: List<HopperItem>, now: Long): Long? {
        // With lastAt at 0, a step at now = 119_999 is still gated, and one at 120_000 passes.
        val cooldownEnd = state.lastAt + GAP_MS
        val candidates = buildList {
            // end of the current cooldown, if still ahead
            if (cooldownEnd > now) add(cooldownEnd)
            // the last kickoff lead already behind us re-scans next tick rather than
            // returning a past instant that spins the loop
            nextKickoff(state, items, now)?.let { add(if (it > now) it else now + RECHECK_MS) }
        }
        return candidates.minOrNull()
    }

    /**
     * The soonest kickoff lead instant among non-auto grid games the step could
     * nudge: PRE and not already fired. Null when nothing is queued.
     */
    fun nextKickoff(state: NudgeState, items: List<HopperItem>, now: Long): Long? {
        return items.asSequence()
            .filter { !it.entry.auto && it.slot.kind == SlotKind.GAME }
            .mapNotNull { it.game?.game }
            .filter { it.state == GameState.PRE }
            .filter { idOf(it.id, KICKOFF) !in state.fired }
            .map { it.start.toEpochMilli() - KICKOFF_MS }
            .filter { it + (KICKOFF_MS + KICKOFF_LATE_MS) > now }   // kickoff window not yet closed
            .minOrNull()
    }

    data class Input(
        val items: List<HopperItem>,
        val currentKey: String?,
        val currentFollowed: Boolean,
        val hide: (GameView) -> Boolean,
        val now: Long,
        val menuOpen: Boolean,
        val mode: NudgeMode,
        /** No adverts during VOD playback, in any mode. */
        val watching: Watching,
        /** While held, nothing auto-hops. */
        val held: Boolean = false,
        /** Only nudges due after this (plus [AUTO_GRACE_MS]) may auto-hop. */
        val since: Long = Long.MIN_VALUE / 2,
    )

    fun step(state: NudgeState, input: Input): Pair<NudgeState, Out> {
        val grid = input.items.filter { it.slot.kind == SlotKind.GAME }
        val games = grid.mapNotNull { it.game?.let { g -> it to g } }

        // Pass 1: harvest scores + gather hinge nudges for every entry.
        val scores = HashMap(state.scores)
        val fired = state.fired.toMutableSet()
        val upcoming = mutableListOf<Nudge>()
        // Score nudge id -> (game id, baseline it was measured from), kept until it surfaces.
        val unsurfaced = mutableMapOf<String, Pair<String, Pair<String?, String?>>>()

        for ((item, gv) in games) {
            val g = gv.game
            // The put returns the previous pair, or null the first time this id is seen. That null
            // is what keeps the first look silent in scored.
            val prior = scores.put(g.id, g.awayScore to g.homeScore)
            val hidden = input.hide(gv)

            // Hinge moments ride on whatever is real about the game.
            val heat = Excitement.badges(g, hidden)
            // The current game only seeds the fired set, and nothing is upcoming for it. The score
            // map is already updated above, so leaving it later cannot replay a bump that was seen
            // here.
            if (item.key == input.currentKey) {
                // The whole point of being there: the moment was seen (or is on
                // screen right now), so it can never nudge afterward. Baseline only.
                heat.forEach { fired += idOf(g.id, eventOf(it.heat, g.awayScore, g.homeScore)) }
                continue
            }
            // An ended entry has its score recorded but raises nothing.
            if (item.entry.ended) continue   // final whistle: no more narrative to offer
            val playable = g.state == GameState.LIVE && gv.streams.isNotEmpty()
            // A LIVE game with no streams is skipped entirely, with no hinges and no score bumps,
            // although its score was already recorded above.
            if (g.state == GameState.LIVE && !playable) continue // no stream: nothing to hop to
            for (b in heat) {
                // The red zone id includes the displayed scores, so a new possession at a new
                // score can nudge again. The other hinges fire at most once per game.
                val ev = eventOf(b.heat, g.awayScore, g.homeScore)
                if (idOf(g.id, ev) in fired) continue
                upcoming += Nudge(
                    item.key,
                    g.id,
                    ev,
                    textOf(b, gv),
                    b.heat == Heat.RED_ZONE,
                    teamOf(b.heat, gv),
                    b.heat.weight,
                    gv.favorite,
                    playable = playable,
                )
            }

            // Score bumps since the last look.
            val scored = scored(gv, prior, hidden)
            if (scored != null) {
                val n = scored.copy(key = item.key, playable = playable)
                upcoming += n
                if (prior != null) unsurfaced[n.id] = g.id to prior
            }

            // Kickoff within the lead time, for non-auto entries.
            if (g.state == GameState.PRE && !item.entry.auto) {
                val untilOff = g.start.toEpochMilli() - input.now
                // The window runs from 30_000 ms after the start back to 60_000 ms before it. With
                // start at 100_000, a nudge is possible for now from 40_000 to 130_000, matching
                // the window that nextKickoff checks.
                if (untilOff in -KICKOFF_LATE_MS..KICKOFF_MS &&
                    idOf(g.id, KICKOFF) !in fired) {
                    upcoming += Nudge(
                        item.key,
                        g.id,
                        KICKOFF,
                        "${title(gv)} kicks off in 1 min",
                        false,
                        g.home,
                        2,
                        gv.favorite,
                        playable = false,
                        canHop = gv.streams.isNotEmpty(),
                    )
                }
            }
        }

        // When each pending nudge first became due.
        val dueSince = upcoming.associate { it.id to (state.dueSince[it.id] ?: input.now) }

        /**
         * Both the harvested ids and, below, the picked id go through trimmed, so the fired set
         * stays at no more than MAX_FIRED (400) ids. Dropping the oldest relies on the set keeping
         * insertion order; a set built from state.fired with toMutableSet does, so the earliest
         * harvests fall off first.
         */
        val firedAfter = trimmed(fired)
        val base = state.copy(fired = firedAfter, scores = scores, dueSince = dueSince)

        // Gate: nudges off, VOD playing, menu open, cooldown running, or nothing to say.
        if (input.mode == NudgeMode.OFF || input.watching == Watching.VOD || input.menuOpen ||
            input.now - state.lastAt < GAP_MS || upcoming.isEmpty()) {
            return base.copy(scores = scores + unsurfaced.values) to Out.None
        }

        // In auto-hop mode followed games first, then higher priority, then the
        // order the nudges were gathered.
        val pick = upcoming.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<Nudge>> { input.mode == NudgeMode.AUTO_HOP && it.value.followed }
                    .thenByDescending { it.value.priority }
                    .thenBy { it.index }
            ).first().value

        /**
         * The pick is the only new id marked fired, and only the pick starts the cooldown. Other
         * pending nudges can surface on later steps.
         */
        val after = base.copy(
            lastAt = input.now,
            fired = trimmed(base.fired + pick.id),
            scores = scores + (unsurfaced - pick.id).values,
        )
        /**
         * Hop also needs the pick to have come due after since + AUTO_GRACE_MS. With since = 0, a
         * nudge due at 4_000 only shows, while one due at 6_000 may hop.
         */
        if (autoHops(pick, input) && fresh(pick, dueSince, input)) return after to Out.Hop(pick)
        return after to Out.Show(pick)
    }

    /**
     * Whether [n] may hop the screen rather than just show: auto-hop mode, a
     * followed, playable, non-momentary nudge, the current game not followed,
     * not held, and not during VOD.
     */
    fun autoHops(n: Nudge, input: Input): Boolean =
        input.mode == NudgeMode.AUTO_HOP && n.followed && n.playable &&
            !n.momentary && !input.currentFollowed && !input.held &&
            input.watching != Watching.VOD

    /** Due after [Input.since] plus [AUTO_GRACE_MS]. */
    private fun fresh(pick: Nudge, dueSince: Map<String, Long>, input: Input): Boolean =
        (dueSince[pick.id] ?: input.now) > input.since + AUTO_GRACE_MS

    /** A score bump since [prior], or null; never on the first look, while hidden,
     *  or outside LIVE. */
    private fun scored(gv: GameView, prior: Pair<String?, String?>?, hidden: Boolean): Nudge? {
        val g = gv.game
        val baseline = prior ?: return null          // first look anywhere: baseline only
        if (hidden || g.state != GameState.LIVE) return null
        // Scores that are missing or can't be read count as 0, so the score moving from blank to
        // "0" is not a bump.
        val away = g.awayScore.number() > baseline.first.number()
        val home = g.homeScore.number() > baseline.second.number()
        if (!away && !home) return null              // a plain refresh
        // When both sides went up since the last look, the away team is credited.
        val who = if (away) g.away else g.home
        val line = g.scoreLine(true)?.let { "  ·  $it" } ?: ""
        return Nudge(
            "",                                       // key: set by the caller
            g.id,
            "score:${g.awayScore}-${g.homeScore}",
            "${who?.abbr ?: "Score"} score$line",
            false,
            who,
            1,
            gv.favorite,
            true,
        )
    }

    /**
     * Null, blank or non-numeric text is read as 0.
     */
    private fun String?.number(): Int = this?.trim()?.toIntOrNull() ?: 0

    private fun idOf(gameId: String, event: String) = "$gameId|$event"

    /** Event name per hinge; the red zone is keyed by the displayed scores. */
    private fun eventOf(heat: Heat, away: String?, home: String?): String =
        if (heat == Heat.RED_ZONE) "redzone@$away-$home" else heat.name.lowercase()

    /** The row's title: short names, falling back to the headline. */
    private fun title(gv: GameView): String {
        val g = gv.game
        if (g.isEventCard) return g.eventCard().title
        val away = g.away?.short ?: g.away?.abbr
        val home = g.home?.short ?: g.home?.abbr
        if (away == null || home == null) return g.headline()
        // Football cards read "Home v Away"; everything else keeps away v home.
        return if (g.league.group == SportGroup.FOOTBALL) "$home v $away"
        else "$away v $home"
    }

    private fun textOf(b: HeatBadge, gv: GameView): String {
        val g = gv.game
        return when (b.heat) {
            Heat.RED_ZONE -> {
                // The side in the red zone is the team whose id matches possession. If neither
                // matches, the title is used in its place.
                val side = listOfNotNull(g.away, g.home).firstOrNull { it.id == g.possession }
                "${side?.short ?: title(gv)} in the red zone"
            }
            Heat.CLOSE -> "${title(gv)} is close  ·  ${g.detail}"
            Heat.OT -> "${title(gv)} goes to ${if (b.label == "OT") "overtime" else b.label.lowercase()}"
            Heat.FINAL_TWO -> "${title(gv)}  ·  ${if (b.label == "Final 2:00") "final 2 minutes" else "final minutes"}"
            Heat.UPSET -> {
                val lead = leaderTrailer(gv)
                "Upset on: ${lead.first?.short ?: title(gv)} lead${lead.second?.rank?.let { " #$it" } ?: ""} ${lead.second?.short ?: ""}".trim()
            }
        }
    }

    /** (the side in front, the trailer). */
    private fun leaderTrailer(gv: GameView): Pair<Team?, Team?> {
        val g = gv.game
        // A level score puts home in front.
        return if ((g.awayScore?.toIntOrNull() ?: 0) > (g.homeScore?.toIntOrNull() ?: 0)) g.away to g.home
        else g.home to g.away
    }

    private fun teamOf(heat: Heat, gv: GameView): Team? {
        val g = gv.game
        return if (heat == Heat.RED_ZONE) {
            listOfNotNull(g.away, g.home).firstOrNull { it.id == g.possession }
        } else {
            // Otherwise the side in front.
            leaderTrailer(gv).first
        }
    }

    // Bounds the fired set, dropping the oldest ids first.
    private fun trimmed(set: Set<String>): Set<String> =
        if (set.size > MAX_FIRED) set.toList().takeLast(MAX_FIRED).toSet() else set
}
