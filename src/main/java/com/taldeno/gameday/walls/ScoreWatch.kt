package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.Team
import java.time.Duration
import java.time.Instant

/**
 * Notices that a live score just moved and keeps a [Pulse] for the side that scored,
 * valid for [length] from the moment it was seen.
 *
 * The scores are read from [Game.homeScore]/[Game.awayScore] of the games passed in.
 */
class ScoreWatch(private val length: Duration = LENGTH) {
    private val last = HashMap<String, Pair<Int, Int>>()
    private val pulses = HashMap<String, Pulse>()

    @Synchronized
    fun see(games: Collection<Game>, now: Instant) {
        val live = HashSet<String>()
        for (g in games) {
            if (g.state != GameState.LIVE || g.isEventCard) continue
            // A game without a readable score on both sides is skipped.
            val awayNow = g.awayScore?.trim()?.toIntOrNull() ?: continue
            val homeNow = g.homeScore?.trim()?.toIntOrNull() ?: continue
            live += g.id

            // The first sighting of a live game only records its score, so it never pulses on its
            // own.
            val prev = last.put(g.id, awayNow to homeNow) ?: continue
            val (awayAt, homeAt) = prev

            // A score that went down is not a goal; drop any pulse for the game.
            if (awayNow < awayAt || homeNow < homeAt) {
                pulses.remove(g.id)
                continue
            }
            val homeGot = homeNow - homeAt
            val awayGot = awayNow - awayAt
            // Away 1 to 2 and home 0 to 1 gives homeGot 1 and awayGot 1, so the pulse goes to
            // home.
            when {
                // When both sides moved, home wins ties.
                homeGot > 0 && homeGot >= awayGot ->
                    pulses[g.id] = Pulse(g.home, true, now.plus(length))
                awayGot > 0 ->
                    pulses[g.id] = Pulse(g.away, false, now.plus(length))
            }
        }
        // Games no longer live are forgotten.
        last.keys.retainAll(live)
        // A game that is skipped for a missing or unreadable score counts as not live here, so its
        // stored score and pulse are dropped.
        pulses.keys.retainAll(live)
    }

    @Synchronized
    fun pulse(gameId: String, now: Instant): Pulse? {
        val p = pulses[gameId] ?: return null
        // The pulse stays stored after it expires, but it is reported as null from its until
        // moment on.
        return if (now.isBefore(p.until)) p else null
    }

    companion object {
        // How long a pulse stays active after a score change.
        val LENGTH: Duration = Duration.ofSeconds(60)
    }
}
