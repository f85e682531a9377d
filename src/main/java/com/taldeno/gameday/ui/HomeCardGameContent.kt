/*
 * Draws the inside of a live-game card within a BoxScope. Content casts the captured item to a
 * game, paints the league art behind a padded column, and then chooses between scoreboard rows and
 * a headline. The hide predicate is asked for each score cell, so the caller decides per view
 * whether scores are masked.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.home.JumpItem

/**
 * The live game card: league wash + kicker + a scoreboard, or the game
 * headline when either team is missing.
 *
 * The captured item is always a [JumpItem.Game].
 */
internal class HomeCardGameContent(
    private val item: JumpItem,
    private val pad: Modifier,
    private val hide: (GameView) -> Boolean,
) {
    @Composable
    fun BoxScope.Content() {
        // The cast throws ClassCastException for any other item kind, so callers must pair this
        // class with Game items only.
        val view = (item as JumpItem.Game).view
        val g = view.game
        GameArt(g.league, Modifier.fillMaxSize(), alpha = 0.45f)
        // Card scale: teams & scores 14.
        Column(pad) {
            // Blank parts are dropped before joining, so a blank detail yields just "Live" and the
            // league short name with a single separator and no dangling dot.
            val kicker = listOf("Live", g.league.short, g.detail)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Kicker(kicker, tight = true)
            Spacer(Modifier.height(4.dp))
            // A single missing side drops both rows, so a game never shows a one-team scoreboard.
            if (g.away != null && g.home != null) {
                // Away comes first and home second, and each team–score pair destructures into one
                // row.
                listOf(g.away to g.awayScore, g.home to g.homeScore).forEach { (t, s) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TeamBadge(t, 16.dp)
                        Spacer(Modifier.width(6.dp))
                        // A weight with fill = false lets a long name shrink to leave room for the
                        // score without stretching to push the score right.
                        Text(
                            t?.short ?: "", fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Medium, maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        Spacer(Modifier.width(10.dp))
                        // This parses as hide ? "–" : (s ?: ""), so a null score shows blank,
                        // while hidden scores show a dash on both rows. The tnum setting uses
                        // tabular figures so that scores line up across the two rows.
                        Text(
                            if (hide(view)) "–" else s ?: "",
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = TextStyle(fontFeatureSettings = "tnum")
                        )
                    }
                }
            } else {
                // The headline gets two lines with an ellipsis, unlike the one-line team names
                // above.
                Text(
                    g.headline(), fontSize = 15.sp,
                    lineHeight = 19.sp,
                    fontWeight = FontWeight.Medium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
