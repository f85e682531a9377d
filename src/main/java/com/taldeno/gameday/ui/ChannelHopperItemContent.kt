/*
 * Draws one row of the channel hopper list as a focusable, clickable TV surface. The row looks up
 * its item by position in the shared list. It registers a focus requester under the item's key in
 * the shared map, so other code can move focus to that row by key. The title falls back from
 * channel title to game headline to slot title, and the status line comes from hopperLine with the
 * given time formatter.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.taldeno.gameday.hopper.HopperItem

// One hopper row: its 1-based number, title and status line, plus an "Auto" tag or a pin.
// Clicking the row marks the item's key as the one being edited.
@Composable
internal fun LazyItemScope.ChannelHopperItemContent(index: Int, items: List<HopperItem>, rows: HashMap<String, FocusRequester>,
    editingDelegate: MutableState<String?>, nowOn: (Long) -> String) {
    val item = items.get(index)
    // getOrPut keeps one requester per key across recompositions, so a repeated key reuses the
    // same requester; this function only adds entries.
    val requester = rows.getOrPut(item.key) { FocusRequester() }
    Surface(onClick = { editingDelegate.value = item.key }, modifier = Modifier.width(LIST_WIDTH).focusRequester(requester), shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)), colors = ClickableSurfaceDefaults.colors(Palette.card, Palette.text, Palette.text, Palette.bg), scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f)) {
        Row(Modifier.padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The list index is zero-based, so index 0 shows "1".
            Text((index + 1).toString(), Modifier.width(28.dp), fontSize = 15.sp)
            // Auto entries are dimmed to 0.8 alpha, and the same flag picks the "Auto" tag over
            // the pin below.
            Column(Modifier.weight(1f).alpha(if (item.entry.auto) 0.8f else 1.0f)) {
                val channel = item.channel
                // For example, with no channel but a game that has a headline, the game's headline
                // shows; with neither, the slot title shows.
                Text(channel?.title ?: item.game?.game?.headline() ?: item.slot.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(hopperLine(item, nowOn), Modifier.alpha(0.75f), fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Spacer(Modifier.width(12.dp))
            if (item.entry.auto) {
                Text("Auto", Modifier.alpha(0.75f), fontSize = 13.sp)
            } else {
                MarkIcon(Mark.PIN, size = 14.dp)
            }
        }
    }
}
