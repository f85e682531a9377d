/*
 * Renders one search result row, chosen by index from items, as a column with a title over its
 * body. A Note row shows dim text. A Games, Channels or Titles row builds a lane object and passes
 * it to ResultLane together with the keyboard focus group. Each lane gets its state from nav by
 * query and row kind. The callbacks, target, card and nav are passed unchanged into each lane
 * object.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.GameView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.search.ResultRow
import com.taldeno.gameday.search.SearchResults

class GlobalSearchRowContent(val items: List<ResultRow>, val shown: SearchResults, val nav: GlobalSearchNav, val q: String, val keyboardGroup: FocusRequester, val target: String?, val playGame: (GameView) -> Unit, val hiddenChannels: Set<Long>, val playChannel: (List<LiveChannel>, Int) -> Unit, val openTitle: (VodItem) -> Unit, val card: FocusRequester) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val row = items[i]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The whole shown result set goes to the title along with the row, not just this row.
            RowTitle(row, shown)
            when (row) {
                is ResultRow.Note -> {
                    val text = row.text
                    // The bottom padding is larger than the top padding.
                    Text(text = text, modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 6.dp), color = Palette.dim, fontSize = 13.sp)
                }

                is ResultRow.Games -> {
                    // The state is fetched from nav by the pair of query and row kind, so rows of
                    // the same kind under different queries ask for different state.
                    val listState = nav.row(q, row.kind)
                    // The lane object is reused across recompositions and rebuilt only when one of
                    // these keys changes.
                    val laneAction = remember(row, q, target, nav, playGame) {
                        GamesResultLane(row, q, playGame, target, card, nav)
                    }
                    ResultLane(listState, keyboardGroup, laneAction)
                }

                is ResultRow.Channels -> {
                    val listState = nav.row(q, row.kind)
                    // The hidden-channel set is also a key here, so a change to it rebuilds the
                    // lane.
                    val laneAction = remember(row, q, target, nav, hiddenChannels, playChannel) {
                        ChannelsResultLane(row, q, hiddenChannels, playChannel, target, card, nav)
                    }
                    ResultLane(listState, keyboardGroup, laneAction)
                }

                is ResultRow.Titles -> {
                    val listState = nav.row(q, row.kind)
                    // The six-argument ResultLane built here is a different overload from the
                    // three-argument ResultLane call that renders it below.
                    val laneAction = remember(row, q, target, nav, openTitle) {
                        ResultLane(row, q, openTitle, target, card, nav)
                    }
                    ResultLane(listState, keyboardGroup, laneAction)
                }
            }
        }
    }
}
