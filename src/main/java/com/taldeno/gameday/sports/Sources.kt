package com.taldeno.gameday.sports

import com.taldeno.gameday.match.League
import java.time.LocalDate

/**
 * Routes each league to the first source that covers it. The name joins the distinct names of
 * all sources.
 */
class Sources(private vararg val sources: SportsSource) : SportsSource {
    /**
     * Sources sharing a name appear once, e.g. A, B, A gives "A + B".
     */
    override val name = sources.map { it.name }.distinct().joinToString(" + ")

    override fun covers(league: League) = sources.any { it.covers(league) }
    /**
     * Order matters: the earliest covering source wins even when a later one also covers the
     * league.
     */
    override fun dated(league: League) = of(league).dated(league)
    override fun idleEvery(league: League) = of(league).idleEvery(league)

    override suspend fun fetch(league: League, date: LocalDate?) = of(league).fetch(league, date)

    /**
     * Throws NoSuchElementException when no source covers the league; callers are expected to
     * check covers first.
     */
    private fun of(league: League) = sources.first { it.covers(league) }
}
