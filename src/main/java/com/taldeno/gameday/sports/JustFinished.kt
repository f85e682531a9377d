package com.taldeno.gameday.sports

import com.taldeno.gameday.catchup.ReplayFinder
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.Text
import java.time.Duration
import java.time.Instant

/**
 * Finished games: when they ended, whether they were played, how long their result
 * stays shown, and what the result label says.
 */
object JustFinished {

    /** The plain result label. */
    const val FINAL = "Final"

    /** Room for "Final/Pens" and nothing longer. */
    private const val MAX_LABEL = 10

    /** The row title for finished games. */
    const val ROW = "Just finished"

    /** How long a result stays on the wall after the game ended. */
    val KEEP: Duration = Duration.ofMinutes(60)

    /** The statuses that mean the game did not happen. */
    private val NOT_PLAYED = listOf(
        " postponed ", " canceled ", " cancelled ", " abandoned ",
        " suspended ", " forfeit ", " delayed ",
    )

    /** The scheduled end: the card length for slot events, the replay length for the rest. */
    fun scheduledEnd(g: Game): Instant {
        val length = when (g.league) {
            in SlotEvents.LEAGUES -> if (g.raceKey == "Prelims") SlotEvents.PRELIMS_LENGTH else SlotEvents.MAIN_LENGTH
            else -> ReplayFinder.lengthOf(g)
        }
        return g.dayStart(g.days).plus(length)
    }

    /** Whether the game belongs to a league whose events are built from slots. */
    private fun slotBuilt(g: Game): Boolean = g.league in SlotEvents.LEAGUES || g.league in Wrestling.LEAGUES

    /**
     * When the game ended, by the best knowledge there is: the schedule for what is
     * scheduled, the live window for what is not.
     */
    fun endOf(g: Game, seenOver: Instant, inPlayAt: Instant?): Instant {
        val scheduled = scheduledEnd(g)
        // Slot-built events end no earlier than their schedule.
        if (slotBuilt(g)) return inPlayAt?.let { maxOf(it, scheduled) } ?: scheduled

        return when {
            // Never seen live: the earlier of the schedule and when it was seen over.
            inPlayAt == null -> minOf(scheduled, seenOver)

            // The schedule only counts when it falls between the last live sighting and
            // the moment it was seen over.
            scheduled <= inPlayAt || scheduled >= seenOver ->
                seenOver

            else -> scheduled
        }
    }

    /** Whether a game was played at all. */
    fun played(g: Game): Boolean = g.state == GameState.POST && NOT_PLAYED.none { it in Text.norm(g.detail) }

    /** Tracks when games were last seen live and when they ended. */
    class Clock {
        private val lastLive = HashMap<String, Instant>()
        private val ended = HashMap<String, Instant>()

        /**
         * Records the state of [games].
         *
         * [answeredAt] holds, by game id, when the feed answered about that game; games
         * without an entry count as seen [now]. Entries older than a day are dropped.
         */
        fun see(games: List<Game>, answeredAt: Map<String, Instant>, now: Instant) {
            games.forEach { g ->
                val seen = answeredAt[g.id] ?: now
                when (g.state) {
                    GameState.LIVE -> {
                        // maxOf keeps the latest sighting even when answers arrive out of order.
                        lastLive[g.id] = maxOf(lastLive[g.id] ?: seen, seen)
                        // Going live again clears an end, so a resumed game is estimated afresh
                        // when it next ends.
                        ended.remove(g.id)
                    }
                    // getOrPut keeps the first estimate, so later polls of a finished game never
                    // move its end.
                    GameState.POST -> ended.getOrPut(g.id) { endOf(g, seen, lastLive[g.id]) }
                    // Back before the start: no longer ended.
                    GameState.PRE -> ended.remove(g.id)
                }
            }
            val cutoff = now.minus(Duration.ofDays(1))
            // Both maps drop entries older than a day on every call, which bounds their size.
            ended.values.removeAll { it < cutoff }
            lastLive.values.removeAll { it < cutoff }
        }

        /** When this game ended, as estimated when it was first seen over. */
        fun endedAt(g: Game): Instant? = ended[g.id]
    }

    fun shows(g: Game, endedAt: Instant?, now: Instant): Boolean =
        endedAt != null && played(g) && !g.start.isAfter(now) && now.isBefore(endedAt.plus(KEEP))

    /**
     * The result label: a short "Final/..." detail as it is, otherwise a suffix for
     * penalties, extra time, super over or overtime, or else plain [FINAL].
     */
    fun label(g: Game, hidden: Boolean): String {
        // Hidden scores show only the plain label so no detail gives the result away.
        if (hidden) return FINAL
        val d = g.detail.trim()
        val t = Text.norm(d)
        return when {
            // A feed's own short "Final/..." text wins; longer ones fall through to the keyword
            // suffixes.
            d.startsWith("Final/", ignoreCase = true) && d.length <= MAX_LABEL -> d
            " pens " in t || " penalties " in t || " pen " in t -> "Final/Pens"
            " aet " in t || " extra time " in t -> "Final/AET"
            " super over " in t -> "Final/SO"
            " ot " in t || " overtime " in t -> "Final/OT"
            else -> FINAL
        }
    }

    /** The earliest time a shown result leaves the wall. */
    fun nextExit(games: List<Game>, ended: (Game) -> Instant?, now: Instant): Instant? =
        games.filter { shows(it, ended(it), now) }.mapNotNull { ended(it)?.plus(KEEP) }.minOrNull()
}
