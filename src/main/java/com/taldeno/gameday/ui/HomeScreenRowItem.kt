/*
 * Draws one home-screen game row from its index: the row's title, an empty-state message when it
 * has no games, and a horizontally scrolling list. Every row shares the list of rows, the
 * scroll-state holder, the two game callbacks and the focus target, and these are handed on to
 * rowContent.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameRow

/** A horizontally scrolling game row with its title and empty-state. */
internal class HomeScreenRowItem(
        private val items: List<GameRow>,
        private val lists: HomeListState,
        private val targetKey: String?,
        private val onPlay: (Game) -> Unit,
        private val onLongPress: (Game) -> Unit,
        private val target: FocusRequester,
) {
  /**
   * The index must be valid for items, since the row is read by position.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val row = items[i]
    Column {
      // The title uses the live colour only when it is exactly "Live Now".
      Text(
              row.title,
              color = if (row.title == "Live Now") Palette.live else Palette.text,
              fontSize = 19.sp,
              fontWeight = FontWeight.SemiBold,
              modifier = Modifier.padding(start = 40.dp, bottom = 4.dp))
      // The message appears above the LazyRow, which is still composed with no games.
      if (row.games.isEmpty()) {
        Text(
                "No games for your teams in the next 3 days.",
                color = Palette.dim,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 40.dp, top = 2.dp, bottom = 4.dp))
      }
      // The scroll state is looked up by the row's title, not by the index i.
      val state = lists.row(row.title)
      LazyRow(
          state = state,
          contentPadding = PaddingValues(horizontal = 40.dp, vertical = 6.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          content = rowContent(row, targetKey, target, lists, onPlay, onLongPress))
    }
  }
}
