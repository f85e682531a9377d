package com.taldeno.gameday.ui

import com.taldeno.gameday.search.SearchKind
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
private fun toOnly(keys: Map<SearchKind?, FocusRequester>, nav: GlobalSearchNav): (FocusDirection) -> FocusRequester =
    { keys.getValue(nav.only) }

/**
 * Attaches [requester] only to the row whose [key] matches [focusKey], and
 * remembers the key of whichever row gains focus.
 */
internal fun mod(focusKey: String?, requester: FocusRequester, nav: GlobalSearchNav, key: String): Modifier =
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

// Backspace glyph: a left-pointing tag outline with a cross inside it.
@Composable
private fun DeleteMark(
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        // Drawing uses the shorter side so the glyph stays square and fits inside a non-square
        // canvas; all coordinates are fractions of it.
        val s = this.size.minDimension
        // Stroke scales with size but never drops below 1.5dp, so small icons stay visible; at s =
        // 24px the tenth (2.4px) wins.
        val strokeWidth = (s / 10f).coerceAtLeast(1.5.dp.toPx())
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val left = s * 0.08f
        // The tip x sits left of the cross (0.5 to 0.74), so the cross stays inside the flat body
        // of the tag.
        val tip = s * 0.32f
        val right = s * 0.92f
        val top = s * 0.22f
        val bottom = s * 0.78f
        val midY = s * 0.5f
        val path = Path().apply {
            moveTo(left, midY)
            lineTo(tip, top)
            lineTo(right, top)
            lineTo(right, bottom)
            lineTo(tip, bottom)
            close()
        }
        drawPath(path, tint, style = stroke)

        val crossInset = s * 0.24f
        val cx = s * 0.5f
        val y1 = s * 0.38f
        val y2 = s * 0.62f
        // The two strokes swap endpoints to form an X spanning 0.24s square centered at y = 0.5s.
        drawLine(tint, Offset(cx, y1), Offset(cx + crossInset, y2), strokeWidth, StrokeCap.Round)
        drawLine(tint, Offset(cx + crossInset, y1), Offset(cx, y2), strokeWidth, StrokeCap.Round)
    }
}

// Clock face: a circle outline with two hands from the center.
@Composable
internal fun ClockMark(
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        // Same scaling rule as the delete glyph, but thicker relative to size and with a 1.2dp
        // floor.
        val strokeWidth = (s / 9f).coerceAtLeast(1.2.dp.toPx())
        val center = s / 2f
        drawCircle(
            tint,
            radius = s * 0.42f,
            center = Offset(center, center),
            style = Stroke(width = strokeWidth)
        )

        // Ends at y = 0.24s, just inside the 0.42s radius.
        drawLine(
            color = tint,
            start = Offset(center,center),
            end = Offset(center , s * 0.24f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )

        drawLine(
            color = tint,
            start = Offset(center,center),
            end = Offset(s * 0.70f , s * 0.60f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}
