/*
 * Draws the "All" row at the head of a league group. Its click switches every league of the
 * section together, and its moves shift the whole group.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldeno.gameday.LeagueGroups
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.SportGroup

internal class LeaguesSectionRow(
    private val section: LeagueGroups.Section,
    private val index: Int,
    private val first: FocusRequester,
    private val onSetGroup: (List<League>, Boolean) -> Unit,
    private val leagues: List<League>,
    private val onMoveGroup: (SportGroup, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A click passes !section.allOn, so when allOn is true every league in section.leagues is
        // set off, and otherwise all are set on. Index 0 alone attaches the first requester, and
        // move limits come from canMoveGroup over the whole leagues list.
        LeagueRow(
            text = "All " + section.group.title,
            shown = section.allOn,
            indent = 0,
            modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            onClick = remember(onSetGroup, section) { { onSetGroup(section.leagues, !section.allOn) } },
            atTop = !LeagueGroups.canMoveGroup(leagues, section.group, -1),
            atBottom = !LeagueGroups.canMoveGroup(leagues, section.group, 1),
            onMove = remember(onMoveGroup, section) { { dir: Int -> onMoveGroup(section.group, dir) } },
        )
    }
}
