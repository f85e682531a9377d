/*
 * Sorts teams ascending by display, and as an internal class it is visible anywhere within the
 * module.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Team

internal class TeamDisplayOrder2 : Comparator<Team> {
    override fun compare(a: Team, b: Team): Int = compareValues(a.display, b.display)
}
