/*
 * Renders one league row of the setup picker: the row at the given index supplies a title, and a
 * nested LazyRow lays out its tiles through TileRowContent. The picked set, SetupFocus, toggle
 * callback and first-focus requester are passed unchanged to each row's tile content.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.match.League

/**
 * One league row: the group title above a horizontally scrolling strip of its tiles.
 */
internal class LeagueRowItem(private val items: List<SportsPicker.Row>, private val picked: Set<League>, private val focus: SetupFocus, private val onToggle: (SportsPicker.Tile) -> Unit, private val first: FocusRequester) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]
        Column {
            Text(
                row.group.title,
                modifier = Modifier.padding(start = 56.dp, bottom = 2.dp),
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            LazyRow(
                contentPadding = PaddingValues(56.dp, 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = remember(row, picked, focus, index, onToggle) {
                    // The content object is rebuilt only when a remember key changes, so the
                    // LazyRow gets the same content object across recompositions otherwise.
                    TileRowContent(row, picked, focus, index, first, onToggle)
                }
            )
        }
    }
}
