/*
 * Draws one league of a section as a LeagueRow, taking it from items by index and sending clicks
 * and moves to the given callbacks.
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

internal class LeaguesItemContent(
    private val items: List<League>,
    private val hidden: Set<League>,
    private val section: LeagueGroups.Section,
    private val index: Int,
    private val first: FocusRequester,
    private val onToggle: (League) -> Unit,
    private val leagues: List<League>,
    private val onMove: (League, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val l = items[itemIndex]
        // A league in hidden draws as not shown. The indent is 0 only when section.single.
        // section.single together with index 0 also attaches the first requester. Move limits come
        // from canMove over the whole leagues list, with -1 for up and 1 for down.
        LeagueRow(
            text = l.title,
            shown = l !in hidden,
            indent = if (section.single) 0 else 24,
            modifier = if (index == 0 && section.single) Modifier.focusRequester(first) else Modifier,
            onClick = remember(onToggle, l) { { onToggle(l) } },
            atTop = !LeagueGroups.canMove(leagues, l, -1),
            atBottom = !LeagueGroups.canMove(leagues, l, 1),
            onMove = remember(onMove, l) { { dir: Int -> onMove(l, dir) } },
        )
    }
}
