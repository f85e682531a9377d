package com.taldeno.gameday.ui

import com.taldeno.gameday.HomeRows
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

internal object HomeChips {
    /**
     * The strip's chips, in lane order. Hidden and zero-count leagues drop out
     * first. When the rows are grouped by sport, leagues of the same sport
     * share one chip whose counts are the sums of theirs; a sport with a
     * single league keeps that league's own chip.
     */
    fun chips(
        order: List<League>,
        hidden: Set<League>,
        counts: Map<League, Pair<Int, Int>>,
    ): List<Chip> {
        // A league with no count entry counts as zero and is dropped, so counts.getValue below
        // never misses for a shown league.
        val shown = order.filter { it !in hidden && (counts[it]?.first ?: 0) > 0 }
        if (!HomeRows.bySport(shown)) return shown.map { chipOne(counts, it) }
        // groupBy keeps first-seen order, so each sport chip sits where its first league came in
        // the lane order.
        return shown.groupBy { it.group }.map { (group, leagues) ->
            if (leagues.size == 1) {
                chipOne(counts, leagues.single())
            } else {
                Chip(
                    filter = HomeFilter.Sport(group),
                    label = group.short,
                    total = leagues.sumOf { counts.getValue(it).first },
                    live = leagues.sumOf { counts.getValue(it).second },
                )
            }
        }
    }

    private fun chipOne(
        counts: Map<League, Pair<Int, Int>>,
        league: League,
    ): Chip {
        // first is the total count and second the live count.
        val (total, live) = counts.getValue(league)
        return Chip(HomeFilter.One(league), league.short, total, live)
    }

    /**
     * The selection kept when it is still one of the chips. Otherwise a league
     * moves to the first chip that contains it, and a sport to the one chip
     * lying wholly inside it. Nothing when nothing fits.
     */
    fun selected(
        chips: List<Chip>,
        filter: HomeFilter?,
    ): HomeFilter? {
        // Nothing selected stays nothing, even when chips exist.
        if (filter == null) return null
        if (filter in chips.map { it.filter }) return filter
        return when (filter) {
            is HomeFilter.One ->
                chips.firstOrNull { filter.league in it.filter.leagues }?.filter
            is HomeFilter.Sport ->
                chips.singleOrNull { filter.leagues.containsAll(it.filter.leagues) }?.filter
        }
    }

    class Chip(
        val filter: HomeFilter,
        val label: String,
        val total: Int,
        val live: Int,
    )
}
