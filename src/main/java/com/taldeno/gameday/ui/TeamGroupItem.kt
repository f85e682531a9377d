/*
 * Renders one team group as a bold title above a horizontal row of selectable team tiles, for use
 * inside a lazy list. The class holds the groups, the favourite keys, the shared setup focus and
 * the toggle callback, and invoke is called once per row index with that row's LazyItemScope. Each
 * tile builds a league-and-team key, checks it against favorites to show selection, and hands the
 * same key to the toggle callback.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.TeamGroup

/**
 * items supplies the group drawn at each index, while loaded is only used to decide which index
 * counts as the last row.
 */
internal class TeamGroupItem(
    private val items: List<TeamGroup>,
    private val favorites: Set<String>,
    private val focus: SetupFocus,
    private val loaded: List<TeamGroup>,
    private val first: FocusRequester,
    private val onToggleTeam: (String) -> Unit,
) {
    /**
     * i must be a valid index into items, otherwise items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            val g = items[i]
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = g.title,
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 56.dp, bottom = 4.dp),
                )
                // A LazyRow only composes the tiles that are on screen.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(horizontal = 56.dp, vertical = 6.dp),
                ) {
                    // Tiles are keyed by TeamKey rather than by their position in the row.
                    itemsIndexed(g.teams, key = TeamKey) { ti, t ->
                        val k = "${g.league.name}:${t.id}"
                        // setupTile is told whether this row is at loaded's last index, and only
                        // the first tile of the first group gets the first focus requester.
                        val tileMod = Modifier.setupTile(
                            focus,
                            lastRow = i == loaded.lastIndex,
                        ).then(if (i == 0 && ti == 0) Modifier.focusRequester(first) else Modifier)
                        TeamTile(
                            t,
                            selected = k in favorites,
                            modifier = tileMod,
                            // k (the stable string) keys the lambda — not the
                            // per-item `t`.
                            onClick = remember(onToggleTeam, k) {
                                // While onToggleTeam and k stay equal, the same TeamToggle is
                                // reused across recompositions, so TeamTile sees an unchanged
                                // onClick.
                                TeamToggle(
                                    onToggleTeam,
                                    k,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
