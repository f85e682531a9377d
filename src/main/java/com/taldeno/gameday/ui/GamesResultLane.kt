/*
 * Renders a Games result row as one game card per item in a lazy list, applied as a function to a
 * LazyListScope. The game id keys each list item and also builds each card's "GAMES|" focus key; a
 * click passes the item to playGame.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.taldeno.gameday.GameView
import com.taldeno.gameday.search.ResultRow

/** Result lane of game cards for the Games section. */
internal class GamesResultLane(
    private val row: ResultRow,
    private val q: String,
    private val playGame: (GameView) -> Unit,
    private val target: String?,
    private val card: FocusRequester,
    private val nav: GlobalSearchNav,
) : (LazyListScope) -> Unit {
    override fun invoke(thisResultLane: LazyListScope) {
        // Throws unless the row is ResultRow.Games.
        val items = (row as ResultRow.Games).items
        thisResultLane.items(
            items.size,
            key = { idx -> items[idx].game.id },
            contentType = { null },
        ) { idx ->
            val item = items[idx]
            GameResult(
                item,
                q,
                mod(target, card, nav, "GAMES|${item.game.id}"),
                CARD_W,
            ) { playGame(item) }
        }
    }
}
