/*
 * Orders teams by display, ascending, and because it is private it is usable only inside this
 * file.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Team

private class TeamDisplayOrder3 : Comparator<Team> {
    override fun compare(a: Team, b: Team): Int = compareValues(a.display, b.display)
}
