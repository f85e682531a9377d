package com.taldeno.gameday

import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

/**
 * SharedPreferences-free logic behind league ordering: grouping, moving and
 * restoring the league order.
 */
object LeagueGroups {

    class Section(
        val group: SportGroup,
        val leagues: List<League>,
        /** True when no league in this group is hidden */
        val allOn: Boolean,
    ) {
        val single: Boolean get() = leagues.size == 1
    }

    /**
     * Splits a flat order list into sections by [SportGroup], in the order each
     * group first appears.
     */
    fun sections(order: List<League>, hidden: Set<League>): List<Section> {
        val linked: LinkedHashMap<SportGroup, MutableList<League>> = LinkedHashMap()
        for (league in order) linked.getOrPut(league.group) { mutableListOf() }.add(league)
        return linked.map { (group, leagues) ->
            Section(group, leagues, allOn = leagues.none { it in hidden })
        }
    }

    /**
     * Moves [league] by [delta] slots within its group; a league alone in its
     * group moves the whole group instead.
     */
    fun moveLeague(order: List<League>, league: League, delta: Int): List<League> {
        val groupMembers = order.filter { it.group == league.group }
        // A lone league has no sibling to swap with, so arrows on it move its whole group; e.g.
        // delta -1 puts the group before the previous one.
        if (groupMembers.size == 1) return moveGroup(order, league.group, delta)
        val target = groupMembers.getOrNull(groupMembers.indexOf(league) + delta)
            ?: return order
        return order.map { item ->
            when (item) {
                // Swaps positions with target, so only the two leagues change places; all other
                // items keep their slots even if group members are not contiguous.
                league -> target
                target -> league
                else -> item
            }
        }
    }

    /** Moves an entire group by [delta] slots, keeping its members together */
    fun moveGroup(order: List<League>, group: SportGroup, delta: Int): List<League> {
        val sections = sections(order, hidden = emptySet()).map { it.group to it.leagues }.toMutableList()
        val index = sections.indexOfFirst { it.first == group }
        val newIndex = index + delta
        // Out of range or unknown group returns the same list, which canMoveGroup relies on to
        // report false.
        if (index < 0 || newIndex < 0 || newIndex >= sections.size) return order
        val moved = sections.removeAt(index)
        sections.add(newIndex, moved)
        return sections.flatMap { it.second }
    }

    /**
     * Turns whatever was last saved (maybe null, maybe a different length than
     * League.entries) back into a usable ordering. Any league from [default] not
     * in [saved] is added and placed with its group rather than being dropped.
     * Orders saved before [ORDER_VERSION] have NBL removed.
     */
    fun restore(
        saved: List<League>?,
        version: Int,
        default: List<League> = League.DEFAULT_ORDER,
    ): List<League> {
        if (saved.isNullOrEmpty()) return default
        // Duplicates would make moveLeague swap the wrong slot, so only the first occurrence of
        // each league is kept.
        val deduped = saved.distinct()
        // Version 2 matches ORDER_VERSION; only older saves lose NBL, so a user who re-adds it
        // later keeps it.
        val migrated = if (version < 2) deduped.filterNot { it == League.NBL } else deduped
        val missing = default.filterNot { it in migrated }
        // Regrouping places each missing league after the saved members of its group instead of at
        // the end; a group absent from saved goes last.
        return sections(migrated + missing, hidden = emptySet()).flatMap { it.leagues }
    }

    /**
     * Any move that is refused returns order unchanged, so comparing the result decides whether
     * the move is possible.
     */
    fun canMove(order: List<League>, league: League, delta: Int): Boolean =
        moveLeague(order, league, delta) != order

    fun canMoveGroup(order: List<League>, group: SportGroup, delta: Int): Boolean =
        moveGroup(order, group, delta) != order

    /** Stored order version that introduces [restore]'s one-time NBL removal */
    const val ORDER_VERSION = 2
}
