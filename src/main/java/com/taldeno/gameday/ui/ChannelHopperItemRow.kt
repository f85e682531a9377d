/*
 * Renders a slot editor card from constructor data and sends each button press to onAct with the
 * card's key. The caller owns the refocus and editing states; this code passes them to
 * closeSlotEditor unchanged. A rejected action shows a short notice, and focus goes to the first
 * button once the card enters composition.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.SlotAction
import kotlinx.coroutines.delay

// Editor card for one slot: its title, its place in the list and one
// button per available action. Actions other than moving close the
// editor once applied.
internal class ChannelHopperItemRow(private val item: HopperItem, private val index: Int, private val items: List<HopperItem>, private val actions: List<SlotAction>, private val onAct: (String, SlotAction) -> Boolean, private val key: String, private val refocus: MutableState<Pair<String, Int>?>, private val editing: MutableState<String?>) {
    @Composable
    fun Content() {
        val first = remember { FocusRequester() }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Palette.card)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed width, single line and ellipsis stop long titles from widening the card,
            // and the buttons below use the same 300 dp.
            Text(
                item.slot.title,
                color = Palette.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(300.dp),
            )
            // For an auto entry at index 2 of five items, this reads "Auto slot, 3 of 5".
            Text(
                (if (item.entry.auto) "Auto slot" else "Pinned") + ", ${index + 1} of ${items.size}",
                color = Palette.dim,
                fontSize = 13.sp,
            )
            actions.forEachIndexed() { i, action ->
                Button(
                    onClick = {
                        if (!onAct(key, action)) {
                            // When onAct returns false, the notice shows for 2000 ms, and the
                            // close check below still runs either way.
                            AppNotice.show(hopperToggleNotice(null), 2000L)
                        }

                        if (action != SlotAction.MOVE_LEFT && action != SlotAction.MOVE_RIGHT) {
                            // This runs even after a rejected action, so any non-move press closes
                            // the editor, while move presses keep it open for repeated steps.
                            closeSlotEditor(key, index, refocus, editing)
                        }
                    },
                    modifier = (if (i == 0) {
                        // Only the button at position 0 carries the requester, so focus starts on
                        // the first listed action.
                        Modifier
                            .focusRequester(first)
                    } else {
                        Modifier
                    }).width(300.dp),
                ) {
                    Text(when (action) {
                        SlotAction.MOVE_LEFT -> "Move up"
                        SlotAction.MOVE_RIGHT -> "Move down"
                        else -> action.label
                    })
                }
            }
        }

        // Move focus to the first action shortly after the card appears.
        LaunchedEffect(Unit) {
            // With Unit as the key, this runs once each time the card enters composition and not
            // on recomposition.
            delay(100)

            // With an empty actions list no button carries the requester, and runCatching keeps
            // the failed request from escaping the effect.
            runCatching { first.requestFocus() }
        }
    }
}
