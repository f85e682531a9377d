/*
 * Keys each team by its id; the index is ignored.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.match.Team

internal object TeamKey: Function2<Int, Team, Any> {
    override fun invoke(index: Int, team: Team): Any = team.id
}
