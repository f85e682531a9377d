package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.match.Team

// Team row in the search results: badge plus name, with the score once the game has started.
@Composable
private fun TeamResult(team: Team?, kickoffLabel: String?, state: com.taldeno.gameday.match.GameState, query: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TeamBadge(team, 22.dp)
        Spacer(Modifier.width(8.dp))
        // Falls back to the short name when the display name is blank or missing, and to "TBD"
        // when there is no team yet.
        val name = (team?.display?.takeIf { it.isNotBlank() } ?: team?.short ?: "TBD")
        // Before kickoff, or with no kickoff label to show, only the name is drawn; otherwise the
        // score sits beside it.
        if (state == com.taldeno.gameday.match.GameState.PRE || kickoffLabel == null) {
            Matched(name, query, 14.sp, Modifier.weight(1f), FontWeight.Medium)
        } else {
            // Keyed on name and query so the highlighted text is rebuilt only when either changes,
            // not on every recomposition.
            val highlightedName = remember(name, query) { highlighted(name, query) }
            NameAndScore(highlightedName, 14.sp, kickoffLabel, Modifier.weight(1f))
        }
    }
}
@Composable
private fun ChannelResult(
    row: ListRow, query: String, modifier: Modifier, w: Dp, dimmed: Boolean = false, onClick: () -> Unit,
) {
    // Focused cards grow 5% and gain a 2dp ring; the ring uses the same 10dp corners as the card
    // so the outline matches its edges.
    Surface(
        onClick = onClick,
        modifier = modifier.width(w).height(64.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused, focusedContentColor = Palette.text),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = RoundedCornerShape(10.dp))),
    ) { ChannelResultContent(row, query, dimmed) }
}
