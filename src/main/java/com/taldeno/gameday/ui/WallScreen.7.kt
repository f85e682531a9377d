package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.Heat
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.walls.GameFace
import com.taldeno.gameday.walls.WallTile

/**
 * Fixed height so the top row stays the same whether it shows a badge or plain text.
 */
private val GAME_TOP = 22.dp

// Lays out one game tile: a clock or start label, a goal pulse or badge,
// the game lines and the detail text.
@Composable
private fun GameTile(wallTile: WallTile, host: TileHost, modifier: Modifier) {
    // A tile without a view draws nothing at all, not even its surface.
    val view = wallTile.view ?: return
    val hide = localHideScore.current(view)
    val face = GameFace.of(view.game, hide, wallTile.pulse, host.now)
    val live = view.game.state != GameState.PRE
    TileSurface(wallTile, host, modifier.height(104.dp), 12.dp) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(Modifier.height(GAME_TOP), verticalAlignment = Alignment.CenterVertically) {
                if (face.clock != null) {
                    Badge(face.clock, style = BadgeStyle.Live)
                } else {
                    Text(
                        localStart(view.game.start),
                        color = Palette.paper72,
                        fontSize = 12.sp,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
                // Weighted spacer pushes the pulse or badge to the right edge of the top row.
                Spacer(Modifier.weight(1f))
                val goal = face.goal
                val badge = face.badges.firstOrNull()
                // A goal pulse takes the badge slot, and only the first badge is ever shown.
                if (goal != null) {
                    GoalPulse(goal)
                } else if (badge != null) {
                    Badge(
                        badge.label,
                        Modifier.padding(start = 8.dp),
                        if (badge.heat == Heat.RED_ZONE) BadgeStyle.RedZone else BadgeStyle.Plain,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Once a game is past PRE and scores are hidden, each line gets an en dash in place of
            // its score; before kickoff the placeholder stays empty, so nothing is drawn.
            face.lines.forEach { GameLine(it, if (live && hide) "\u2013" else "") }
            // Takes the leftover height so the detail text sits at the bottom of the fixed 104dp
            // tile.
            Spacer(Modifier.weight(1f))
            Text(
                wallTile.detail,
                color = Palette.dim,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
