/*
 * Gives every team group a null content type, though indexing still rejects out-of-range
 * positions.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.TeamGroup

private class TeamGroupContentType(private val items: List<TeamGroup>) : (Int) -> Any? {
    override fun invoke(idx: Int) = items[idx].let { null }
}
