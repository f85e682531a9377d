package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.search.GameSearch

/**
 * Draws one search result as a focusable TV card, highlighting the query in titles, teams and the
 * footer.
 */
@Composable
private fun GameResult(view: GameView, query: String, modifier: Modifier, width: Dp, onClick: () -> Unit) {
    val game = view.game
    Card(
        onClick = onClick,
        modifier = modifier.width(width).height(124.dp),
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        colors = CardDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
            pressedContentColor = Palette.text,
        ),
        scale = CardDefaults.scale(focusedScale = 1.05f),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = RoundedCornerShape(10.dp))),
    ) {
        // Dimmed while there is nothing to watch, except for the wall card.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .alpha(if (view.streams.isEmpty() && !game.isWallCard) 0.5f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // League mark + kick time / live state, on one line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The star goes before the league mark so favorites stand out at a glance.
                Text(
                    (if (view.favorite) "★ " else "") + game.league.short,
                    color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                // The weighted spacer pushes the time or badge to the right edge of the row.
                Spacer(Modifier.weight(1f))
                when {
                    // A live game shows its detail text in the badge, falling back to "LIVE" when
                    // the detail is empty.
                    game.state == GameState.LIVE -> Badge(game.detail.ifEmpty { "LIVE" }, style = BadgeStyle.Live)
                    else -> Text(
                        if (game.state == GameState.POST) "Final" else localStart(game.start),
                        color = Palette.text, fontSize = 12.sp, maxLines = 1,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // The two competitors — or, for an event card, the event itself.
            if (game.isEventCard) {
                val ev = game.eventCard()
                Matched(ev.title, query, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // When the card has bouts, the line is built from the query so the matching bout
                // can show; otherwise the fixed subtitle is used.
                val line = if (game.bouts.isNotEmpty()) GameSearch.cardLine(game, query) else ev.subtitle
                Matched(
                    if (game.segment.isNotEmpty()) "${game.segment} · $line" else line,
                    query, fontSize = 13.sp, color = Palette.dim,
                    maxLines = if (game.isRedZone || game.isWallCard) 2 else 1,
                )
            } else {
                // The hide decision is made per view, so a score is masked on one card without
                // affecting others; a dash replaces both sides so neither score leaks.
                val hide = LocalHideScore.current(view)
                TeamResult(game.away, if (hide) "–" else game.awayScore, game.state, query)
                Spacer(Modifier.height(5.dp))
                TeamResult(game.home, if (hide) "–" else game.homeScore, game.state, query)
            }
            // This weighted spacer pins the footer to the bottom of the fixed 124 dp card,
            // whatever the height above it.
            Spacer(Modifier.weight(1f))
            Matched(
                when {
                    game.isWallCard -> "Every game on one screen"
                    // The wall card is checked first, so it never reads "No stream yet" even with
                    // no streams.
                    view.streams.isEmpty() -> "No stream yet"
                    else -> listOfNotNull(
                        game.networks.firstOrNull(),
                        if (view.streams.size == 1) "1 stream" else "${view.streams.size} streams",
                    ).joinToString("  ·  ")
                },
                query, fontSize = 12.sp, color = Palette.dim,
            )
        }
    }
}
