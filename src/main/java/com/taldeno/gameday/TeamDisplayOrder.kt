/*
 * Sorts teams ascending by display, and compareValues places any null display first.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Team

private class TeamDisplayOrder : Comparator<Team> {
    override fun compare(a: Team, b: Team): Int = compareValues(a.display, b.display)
}
