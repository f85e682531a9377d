/*
 * Renders one season row of the season rail. It takes the season number at the index, counts that
 * season's episodes and marks the row as open or being watched for SeasonRow. Focus, menu and pick
 * actions write back into shared mutable states, and a pick also loads the season.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.vod.ContinueRules

/** One season row in the season rail. */
internal class SeasonRailItem(
    private val items: List<Int>,
    private val seasons: Map<Int, List<Episode>>,
    private val season: Int?,
    private val current: Episode?,
    private val railTarget: ShowTarget,
    private val model: VodModel,
    private val item: VodItem,
    private val all: List<WatchEntry>,
    private val picked: MutableState<Int?>,
    private val railFocus: MutableState<Int?>,
    private val menuFrom: MutableState<Int?>,
    private val menu: MutableState<Menu?>,
    private val openList: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // A season with no entry in the map shows a count of zero.
        val count = seasons[s].orEmpty().size
        val isOpen = s == season
        // Watching means the current episode is in this season, while open means this is the
        // selected season.
        val isWatching = current?.season == s
        // On focus the rail records this season, and on losing focus it clears the value only if
        // it still points here. This keeps another row's newer focus intact. The menu is REWIND
        // for a fully watched season, or for a partly watched one with progress on some episode.
        // Otherwise it is SEASON, and a season missing from the map leaves the menu unchanged.
        SeasonRow(
            s = s,
            count = count,
            isOpen = isOpen,
            isWatching = isWatching,
            refs = holding(Modifier, railTarget, isOpen).onFocusChanged { st ->
                railFocus.value = s.takeIf { st.hasFocus } ?: railFocus.value.takeUnless { it == s }
            },
            onMenu = {
                menuFrom.value = s
                seasons[s]?.let { eps ->
                    menu.value =
                        when {
                            // Whole season watched.
                            eps.all { ContinueRules.isWatched(model.state.value.watched, it) } -> Menu.REWIND
                            // Partly watched, with progress somewhere in it.
                            eps.any { ContinueRules.isWatched(model.state.value.watched, it) } &&
                                eps.any { ContinueRules.progressFor(model.state.value.progress, item, it) != null } ->
                                Menu.REWIND
                            else -> Menu.SEASON
                        }
                }
            },
            onPick = {
                picked.value = s
                // Opens the picked season's episode list.
                model.loadSeason(item, s)
                openList.value = s
            },
        )
    }
}
