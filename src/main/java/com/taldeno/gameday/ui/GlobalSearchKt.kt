package com.taldeno.gameday.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.search.RecentSearches
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchResults

/** Records [query] in the recent-search store when it is worth keeping. */
private fun used(store: RecentSearches.Store, recents: MutableState<List<String>>, query: String) {
    // Queries that RecentSearches.keeps rejects leave both the store and recents unchanged.
    if (RecentSearches.keeps(query)) {
        // recents takes the list that store.add returns, so the shown recents always match the
        // store after a kept query.
        recents.value = store.add(query)
    }
}

/** Launches the voice recognizer; failures to launch are ignored. */
private fun startListening(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // A failed launch is dropped silently, so the screen keeps its current state instead of
    // crashing.
    runCatching { launcher.launch(Voice.request()) }
}

/** Moves focus back to the last focused keyboard key, ignoring failures. */
private fun toKeyboard(keys: Map<String, FocusRequester>, lastKey: MutableState<String>) {
    // getValue throws when lastKey names no entry in keys; runCatching swallows that, and any
    // failure of requestFocus, leaving focus where it was.
    runCatching { keys.getValue(lastKey.value).requestFocus() }
}

/** Applies [transform] to the current query. */
private fun edit(nav: GlobalSearchNav, transform: (String) -> String) {
    nav.query = transform(nav.query)
}

/** Focus target leading back to the last focused keyboard key. */
private fun toLastKey(keys: Map<String, FocusRequester>, lastKey: MutableState<String>): (FocusDirection) -> FocusRequester =
    { keys.getValue(lastKey.value) }

/** Focus target leading to the key named by [GlobalSearchNav.only]. */
private fun toOnly(keys: Map<String, FocusRequester>, nav: GlobalSearchNav): (FocusDirection) -> FocusRequester =
    { keys.getValue(nav.only) }

/**
 * Attaches [requester] only to the row whose [key] matches [focusKey], and
 * remembers the key of whichever row gains focus.
 */
private fun mod(focusKey: String, requester: FocusRequester, nav: GlobalSearchNav, key: String): Modifier =
    (if (key == focusKey) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged {
            if (it.isFocused) {
                // Only gaining focus updates focusKey, so losing focus never clears it; the last
                // focused row stays the target when focus returns to the list.
                nav.focusKey = key
            }
        }

/** Wraps [onGameSelected] so the query is recorded before opening the game. */
private fun recordingGame(
    query: String,
    onGameSelected: (GameView) -> Unit,
    store: RecentSearches.Store,
    recents: MutableState<List<String>>,
): (GameView) -> Unit = {
    used(store, recents, query)
    onGameSelected(it)
}

/** Wraps [onTeamGamesSelected] so the query is recorded before opening the lane. */
private fun recordingTeamGames(
    query: String,
    onTeamGamesSelected: (List<GameView>, Int) -> Unit,
    store: RecentSearches.Store,
    recents: MutableState<List<String>>,
): (List<GameView>, Int) -> Unit = { games, index ->
    used(store, recents, query)
    onTeamGamesSelected(games, index)
}

/** Wraps [onVodSelected] so the query is recorded before opening the replay. */
private fun recordingVod(
    query: String,
    onVodSelected: (VodItem) -> Unit,
    store: RecentSearches.Store,
    recents: MutableState<List<String>>,
): (VodItem) -> Unit = {
    used(store, recents, query)
    onVodSelected(it)
}

/** Chip click: returns focus to the keyboard and puts the chip (up to 40 chars) in the query. */
private fun chipSelected(
    nav: GlobalSearchNav,
    keys: Map<String, FocusRequester>,
    lastKey: MutableState<String>,
): (String) -> Unit = { chip ->
    toKeyboard(keys, lastKey)
    nav.query = chip.take(40)
}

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
