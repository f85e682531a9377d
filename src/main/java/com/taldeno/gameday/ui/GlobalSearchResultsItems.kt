/*
 * Adds search results to a lazy list as one item per row, keyed by row.key, and chooses a
 * composable by row kind: section headers, game cards, team strips and replay rows. Each row's
 * modifier comes from mod, given the shared focus key, grid requester, nav and the row's key. Each
 * click reports the row's own game or replay. A replay row is titled with its title, else its
 * relative path, else "Replay" when the path is empty. Row keys must be unique, because lazy lists
 * reject duplicate keys.
 */
package com.taldeno.gameday.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.search.RecentSearches
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchResults

// Another version of the results list (SectionHeader/Game/Team/Vod rows, GameCard, TeamStrip, VodRow),
// kept out of the build: those types are not in this app.
/** Lazy list body builder: one item per row, keyed by [ResultRow.key]. */
private fun LazyListScope.buildResultsItems(
    rows: List<ResultRow>,
    results: SearchResults,
    nav: GlobalSearchNav,
    focusKey: String,
    grid: FocusRequester,
    voiceSessionQuery: String,
    onGameSelected: (GameView) -> Unit,
    pinnedTeams: Set<String>,
    onTeamGamesSelected: (List<GameView>, Int) -> Unit,
    onVodSelected: (VodItem) -> Unit,
    firstItem: FocusRequester,
) {
    // Keying items by row.key keeps each row's composition, and its focus state, attached to the
    // same row when the result list changes order or size.
    items(rows, key = { it.key }) { row ->
        val modifier = mod(focusKey, grid, nav, row.key)
        // The modifier is passed to game, team and replay rows but not to section headers, so a
        // header never gets the grid requester and never becomes focusKey.
        when (row) {
            is ResultRow.SectionHeader -> GameResultsSectionHead(row.label)
            is ResultRow.Game -> GameCard(
                game = row.game, isLive = row.isLive, hasReplay = row.hasReplay,
                onClick = { onGameSelected(row.game) },
                modifier = modifier,
            )
            is ResultRow.Team -> {
                // A team row whose normalized name has no match in results.teams gets an empty
                // lane rather than failing, so the strip still renders with no games.
                val laneGames = results.teams.firstOrNull { it.normalizedName == row.teamNorm }?.lane ?: emptyList()
                // A team strip is the only row handed nav, grid and firstItem directly. isPinned
                // is true when the row's normalized team name is in pinnedTeams, and the voice
                // session query goes in as searchQuery. It receives both callbacks, so it can
                // report a single game, or a list of games with an Int.
                TeamStrip(
                    teamName = row.teamName, games = laneGames, nav = nav,
                    grid = grid, firstItem = firstItem,
                    isPinned = row.teamNorm in pinnedTeams,
                    searchQuery = voiceSessionQuery,
                    onGameSelected = onGameSelected,
                    onTeamGamesSelected = onTeamGamesSelected,
                    modifier = modifier,
                )
            }
            is ResultRow.Vod -> VodRow(
                title = row.vod.title ?: row.vod.relative_path.ifEmpty { "Replay" },
                team = row.matchedTeam, vodId = row.vod.id,
                onClick = { onVodSelected(row.vod) },
                modifier = modifier,
            )
        }
    }
}
