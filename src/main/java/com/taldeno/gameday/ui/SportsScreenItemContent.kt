/*
 * Draws one entry of a lazy list of game rows. The row chosen by index gets a title, a notice when
 * it has no games, and a horizontally scrolling LazyRow of those games. The constructor captures
 * the rows together with list state, a focus requester, lead and target values and two callbacks.
 * invoke passes the games to the key and content-type helpers and hands every captured value on to
 * the per-game item content. It then runs the built composable with the composer it was given.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.walls.WallKind

class SportsScreenItemContent : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Rows addressed by the index that invoke receives; an index outside them throws.
     */
    private val items: List<GameRow>
    private val lists: HomeListState
    /**
     * targetKey, leadKind and leadId are not read here, only forwarded to the per-game content.
     */
    private val targetKey: String
    private val leadKind: WallKind
    private val leadId: String
    private val onPlay: (GameView) -> Unit
    private val onLongPress: (GameView) -> Unit
    /**
     * Forwarded unchanged to the per-game content.
     */
    private val target: FocusRequester

    constructor(
        items: List<GameRow>,
        lists: HomeListState,
        targetKey: String,
        leadKind: WallKind,
        leadId: String,
        onPlay: (GameView) -> Unit,
        onLongPress: (GameView) -> Unit,
        target: FocusRequester,
    ) {
        this.items = items
        this.lists = lists
        this.targetKey = targetKey
        this.leadKind = leadKind
        this.leadId = leadId
        this.onPlay = onPlay
        this.onLongPress = onLongPress
        this.target = target
    }

    /**
     * The changed argument is never read; the built content is always run with 0 instead.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val row = items[index]
        val content: @Composable () -> Unit = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the exact title "Live Now" gets Palette.live; any other title, such as
                // "Tomorrow", gets Palette.text.
                Text(
                    text = row.title,
                    color = if (row.title == "Live Now") Palette.live else Palette.text,
                    modifier = Modifier.padding(start = 40.dp, end = 0.dp, bottom = 4.dp),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // An empty row still gets its header and this notice, and the LazyRow below is
                // composed with zero items.
                if (row.games.isEmpty()) {
                    Text(
                        text = "No games for your teams in the next 3 days.",
                        color = Palette.dim,
                        modifier = Modifier.padding(start = 40.dp, top = 2.dp, end = 0.dp, bottom = 4.dp),
                        fontSize = 13.sp,
                    )
                }
                // The row's scroll state comes from lists by its title, so it is looked up on each
                // composition rather than created or remembered here.
                val state = lists.row(row.title)
                // Horizontal padding of 40 dp lines the first game up with the 40 dp start padding
                // of the title and notice.
                LazyRow(
                    state = state,
                    contentPadding = PaddingValues(horizontal = 40.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    content = {
                        val games = row.games
                        items(
                            count = games.size,
                            key = ItemsIndexedDefault1(GameKeyLambda, games),
                            contentType = ItemsIndexedDefault2(games),
                            // The item content is a plain function object; wrapping it makes it a composable lambda.
                            itemContent = composableLambdaInstance(
                                -1091073711,
                                true,
                                ItemsIndexedDefault3(
                                    items = games,
                                    row = row,
                                    targetKey = targetKey,
                                    target = target,
                                    lists = lists,
                                    leadKind = leadKind,
                                    leadId = leadId,
                                    onPlay = onPlay,
                                    onLongPress = onLongPress,
                                ),
                            ) as @Composable LazyItemScope.(Int) -> Unit,
                        )
                    },
                )
            }
        }
        // A composable lambda compiles to a (Composer, Int) function, so it can be run with the given composer.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }
}
