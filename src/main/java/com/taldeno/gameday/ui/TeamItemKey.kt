/*
 * Turns an (index, team) key function into an index-only key lookup over items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.match.Team

internal class TeamItemKey(private val key: (Int, Team) -> Any, private val items: List<Team>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
