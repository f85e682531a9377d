/*
 * Shows a right-hand sheet over a dimmed screen that lists options, ticks the one whose key equals
 * the selected key, and attaches the given focus requester to exactly one row. The caller can then
 * move focus into the list. Clicking a row reports that option and then asks the caller to close
 * the sheet.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.settings.PickOption

/**
 * The caller owns both the list state and the requester. The requester reaches a row only after
 * this content has been composed, so focus requests must come after that.
 */
@Composable
internal fun SettingsPickerContent(
    title: String,
    state: LazyListState,
    options: List<PickOption>,
    selected: String?,
    onPick: (PickOption) -> Unit,
    onDismiss: () -> Unit,
    requester: FocusRequester,
) {
    // The backdrop fills the screen at 60% opacity. CenterEnd pins the panel to the right edge.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Palette.bg.copy(alpha = 0.6f)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .width(360.dp)
                    .background(Palette.card)
                    .padding(start = 22.dp, end = 22.dp, top = 27.dp, bottom = 12.dp),
        ) {
            Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "OK picks  ·  Back leaves it as it is",
                color = Palette.dim,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            )
            LazyColumn(
                state = state,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Every null key maps to "#none", so at most one option may have a null key. Lazy
                // lists require unique keys and throw on duplicates.
                itemsIndexed(options, key = { _, it -> it.key ?: "#none" }) { _, option ->
                    val chosen = option.key == selected && option.key != "#more"
                    // The "#more" option is never ticked, even when selected names it. It is drawn
                    // as an entry that opens further choices. A click calls onPick before
                    // onDismiss.
                    PickLine(
                        option.label,
                        ticked = chosen,
                        opens = option.key == "#more",
                        modifier =
                            when {
                                // For example, with keys [a, b, c] and selected b, only b gets the
                                // requester. With selected z, nothing matches, so the else branch
                                // gives it to a. The first option is found by identity, not
                                // equality.
                                chosen -> Modifier.focusRequester(requester)
                                // Without a matching selection, focus lands on the first option.
                                options.map { it.key }.contains(selected) || option !== options.first() ->
                                    Modifier
                                else -> Modifier.focusRequester(requester)
                            },
                        onClick = {
                            onPick(option)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}
