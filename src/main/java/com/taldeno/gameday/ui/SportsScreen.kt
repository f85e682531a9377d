/*
 * Draws the sports tab from the UiState rows, narrowed to the active league filter when
 * HomeListState has one. HomeListState is the state shared across recompositions: it hands out
 * scroll states for the column and for each row, and each card writes its key and row title into
 * it when focused. The screen reads that saved key back as the focus target, attaches one
 * FocusRequester to the matching card, and requests focus once a target exists. The header, walls
 * chip and status text sit above the lazy column.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.UiState
import com.taldeno.gameday.match.GameState

/**
 * The Sports tab: the header, the walls chip, then one row per [GameRow] ("Live Now", "Just
 * finished", then by day) of game cards. OK plays a game, hold opens its wall or options.
 * Focus and scroll positions are kept in [lists].
 */
@Composable
internal fun SportsScreen(
    uiState: UiState,
    lists: HomeListState,
    onPlay: (GameView) -> Unit,
    onLongPress: (GameView) -> Unit,
    onSection: (Section) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    cog: CogReturn,
    walls: WallsChip? = null,
    onWalls: () -> Unit = {},
    notice: Notice? = null,
) {
    // One header cog value is shared by the centre tabs and the end slot.
    val headerCog = rememberHeaderCog(cog)
    // With a filter, leagueRows keeps only the rows for its leagues; without one, every row from
    // uiState is shown.
    val rows = lists.filter?.let { leagueRows(uiState.rows, it.leagues) } ?: uiState.rows
    // Remembered so the same requester survives recomposition; it is attached only to the card
    // whose key equals targetKey, and to no card when targetKey is null.
    val target = remember { FocusRequester() }
    // The card focus lands on: the one last focused, else the first card of the first row.
    val targetKey = lists.focusKey ?: rows.firstOrNull { it.games.isNotEmpty() }?.let { cardKey(lists, it, it.games.first()) }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TabHeader(
            modifier = Modifier.fillMaxWidth().padding(horizontal = HomeGutter, vertical = 18.dp),
            start = { HomeMark(selected = false, onClick = { onSection(Section.HOME) }) },
            centre = { HeaderTabs(Section.SPORTS, onSection, onSearch, headerCog) },
            end = { HeaderEnd(onSettings, headerCog) },
        )
        // The chip appears only when walls is given. Its label adds the live count only when it is
        // positive: live 3 gives "Walls  ·  3 live", and live 0 gives just "Walls".
        if (walls != null) {
            Row(Modifier.padding(start = 40.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                HomeCard(Modifier, 180.dp, 40.dp, onWalls) {
                    Text(
                        if (walls.live > 0) "Walls  ·  ${walls.live} live" else "Walls",
                        Modifier.align(Alignment.Center), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                walls.caption?.let { Text(it, Modifier.padding(start = 12.dp), color = Palette.dim, fontSize = 12.sp) }
            }
        }
        when {
            // The first matching branch wins, so an error outranks the loading message. Both
            // branches need rows to be empty, so once any row exists neither one shows.
            uiState.error != null && rows.isEmpty() -> Text(uiState.error, Modifier.padding(40.dp), color = Palette.dim, fontSize = 15.sp)
            !uiState.gamesLoaded && rows.isEmpty() -> TuningIn("Tuning in to sports")
        }
        LazyColumn(
            state = lists.column(),
            contentPadding = PaddingValues(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Row titles are the item keys, so they must be unique among rows, because lazy lists
            // reject a repeated key.
            items(rows, key = { it.title }) { row ->
                SportsRow(row, lists, targetKey, target, onPlay, onLongPress)
            }
        }
    }
    notice?.let { NoticeOverlay(it) }

    // The key is a boolean, so the effect runs on first composition and again only when targetKey
    // switches between null and non-null; moving focus to another card does not request focus
    // again. For example, rows arriving after an empty first load flip the key to true, and the
    // saved card or the first card is then focused.
    LaunchedEffect(targetKey != null) {
        if (targetKey != null) requestSoon(target)
    }
}

/**
 * Joins the filter name, row title and game id, so the same game in two rows or under two filters
 * gets distinct keys. For example, filter "NBA", row "Live Now" and id 42 give "NBA|Live Now|42".
 */
private fun cardKey(lists: HomeListState, row: GameRow, game: GameView) = "${lists.filterName}|${row.title}|${game.game.id}"

/** One row: its title ("Live Now" in the live colour), an empty note, and its game cards. */
@Composable
private fun SportsRow(
    row: GameRow,
    lists: HomeListState,
    targetKey: String?,
    target: FocusRequester,
    onPlay: (GameView) -> Unit,
    onLongPress: (GameView) -> Unit,
) {
    Column {
        // Only the exact title "Live Now" uses the live colour; every other title uses the normal
        // text colour.
        Text(
            row.title,
            Modifier.padding(start = 40.dp, bottom = 4.dp),
            color = if (row.title == "Live Now") Palette.live else Palette.text,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The note is shown above an empty LazyRow, which is still composed with its scroll state.
        if (row.games.isEmpty()) {
            Text(
                "No games for your teams in the next 3 days.",
                Modifier.padding(start = 40.dp, top = 2.dp, bottom = 4.dp),
                color = Palette.dim,
                fontSize = 13.sp,
            )
        }
        // Each row's scroll state comes from lists by title, so two rows with the same title would
        // share one state.
        LazyRow(
            state = lists.row(row.title),
            contentPadding = PaddingValues(horizontal = 40.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Game ids are the item keys, so a game may appear only once in a row.
            items(row.games, key = { it.game.id }) { view ->
                val key = cardKey(lists, row, view)
                // On focus the card stores its key and row title in lists, so a later composition
                // that reads lists.focusKey targets this card.
                HomeCard(
                    (if (key == targetKey) Modifier.focusRequester(target) else Modifier)
                        .onFocusChanged { if (it.isFocused) { lists.focusKey = key; lists.focusRow = row.title } },
                    236.dp,
                    112.dp,
                    { onPlay(view) },
                    { onLongPress(view) },
                ) { SportsCardFace(view) }
            }
        }
    }
}

/** A game card's face: league and clock, then each team with its score. */
@Composable
private fun SportsCardFace(view: GameView) {
    val g = view.game
    // LocalHideScore supplies a function of the view that says whether its scores must be masked.
    val hide = LocalHideScore.current(view)
    Column(Modifier.padding(12.dp)) {
        // Before the start the card shows the local start time; once the game is live or over, it
        // shows the game's own detail text.
        val clock = if (g.state == GameState.PRE) localStart(g.start) else g.detail
        // Blank parts are dropped before joining, so league "NBA" with a blank clock gives "NBA"
        // with no trailing separator.
        Text(
            listOf(g.league.short, clock).filter { it.isNotBlank() }.joinToString(" · "),
            color = if (g.state == GameState.LIVE) Palette.live else Palette.dim,
            fontSize = 11.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))
        // Teams are listed only when both sides exist; otherwise the headline fills up to two
        // lines and ends in an ellipsis.
        if (g.away != null && g.home != null) {
            listOf(g.away to g.awayScore, g.home to g.homeScore).forEach { (t, s) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TeamBadge(t, 16.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(t?.short ?: "", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    // There is no score column before the start. After it, a hidden score shows a
                    // dash and a missing score shows nothing.
                    if (g.state != GameState.PRE) {
                        // Tabular figures give every digit the same width, so the scores line up
                        // between the two team rows.
                        Text(if (hide) "–" else s ?: "", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFeatureSettings = "tnum"))
                    }
                }
            }
        } else {
            Text(g.headline(), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
