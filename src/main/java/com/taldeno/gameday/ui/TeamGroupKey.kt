/*
 * Adapts an index-and-group key function into an index-only key lookup over items.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.TeamGroup

private class TeamGroupKey(
    private val key: (Int, TeamGroup) -> Any,
    private val items: List<TeamGroup>,
) : (Int) -> Any {
    override fun invoke(idx: Int) = key(idx, items[idx])
}
