package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

private val KEY = Color(0xFF1C1E22)

/**
 * Shows recent searches, then suggestions, as chips; with both lists empty only a hint line
 * appears and no chip links back to the keyboard.
 */
@Composable
private fun StartChips(
    recent: List<String>,
    suggest: List<String>,
    onPick: (String) -> Unit,
    onForget: (String) -> Unit,
    keysFocus: FocusRequester,
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (recent.isEmpty() && suggest.isEmpty()) {
            Text("Type a team, channel, movie or show", color = Palette.dim, fontSize = 14.sp)
        }
        // The flag is mutated during composition, so it resets on every recomposition; the first
        // chip rendered, whether recent or suggestion, always receives the left-to-keyboard focus
        // link.
        var first = true
        // Only the first chip shown leads left back to the keyboard.
        fun firstMod(): Modifier =
            if (first) {
                first = false
                Modifier.focusProperties { left = keysFocus }
            } else {
                Modifier
            }
        if (recent.isNotEmpty()) {
            Text("Recent", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                recent.forEach { s ->
                    StartChip(
                        s, recent = true,
                        modifier = firstMod(),
                        onLongClick = { onForget(s) },
                        onClick = { onPick(s) },
                    )
                }
            }
        }
        if (suggest.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text("Try", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // If recent is empty, the first suggestion takes the keyboard link instead.
                suggest.forEach { q ->
                    StartChip(q, recent = false, modifier = firstMod(), onClick = { onPick(q) })
                }
            }
        }
        // The hint appears only when there is something that long-press can forget.
        if (recent.isNotEmpty()) {
            Text("Hold OK on a recent search to forget it", color = Palette.dim, fontSize = 12.sp)
        }
    }
}

/**
 * A rounded pill chip that inverts its colours when focused and grows to 1.06 scale.
 */
@Composable
private fun StartChip(
    label: String,
    recent: Boolean,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Recent chips carry a clock mark to tell them apart from suggestions.
    Surface(
        onClick = onClick,
        modifier = modifier,
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = KEY,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (recent) {
                ClockMark(13.dp)
                Spacer(Modifier.width(7.dp))
            }
            // Single line keeps chip heights even inside the FlowRow.
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}
