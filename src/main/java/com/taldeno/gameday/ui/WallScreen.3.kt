/*
 * Lays out a full-screen wall for one game: a background picked from the wall kind, then a header
 * and ticker, then either a pre-game matchup or the in-game stage, scene, court and rail stack. A
 * pause panel sits at the bottom-left and a watch-live pill at the bottom-right. backgroundOf
 * turns a WallKind into a drawable id, using a fixed table for league kinds and the sport for the
 * generic kind.
 */
package com.taldeno.gameday.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.R
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind

@Composable
fun WallScreen(
    view: GameView,
    wall: Wall,
    watching: LeaguePass?,
    polling: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
) {
    val game = view.game
    val scene = view.scene

    Box(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp)) {
        WallBackground(wall.kind)

        Column(Modifier.fillMaxSize()) {
            WallHeader(view, wall)
            Spacer(Modifier.height(14.dp))
            TickerBar(game)
            TickerDock(
                game = game,
                pinned = false,
                gen = 0L,
                onTeam = { id, e, s -> view.onTeamSelected?.invoke(id, e, s) },
                modifier = Modifier,
            )
            // Before the game only the matchup shows, and the weighted spacer after it takes up
            // the leftover height so the matchup stays near the top.
            if (game.state == GameState.PRE) {
                Spacer(Modifier.height(20.dp))
                PreGameMatchup(view)
                Spacer(Modifier.weight(1f))
            } else {
                Spacer(Modifier.height(8.dp))
                StageBar(game)
                // The scene bar and its small gap appear only when the view has a scene.
                scene?.let { Spacer(Modifier.height(4.dp)); SceneBar(it) }
                Spacer(Modifier.height(6.dp))
                // This weighted spacer takes up the free height, pushing the court lane, rail and
                // footnote to the bottom of the column.
                Spacer(Modifier.weight(1f))
                CourtLane()
                Spacer(Modifier.height(6.dp))
                WallRail(game, scene)
                ScoreFootnote(game, scene)
            }
        }

        // These boxes come after the Column inside the outer Box, so they are drawn over it and
        // pinned to its bottom corners.
        Box(Modifier.align(Alignment.BottomStart)) {
            PausePanel(
                gameId = game.gameId, league = game.league,
                state = game.state, polling = polling, onResume = { onClose() },
                onRefresh = onRefresh, onHome = { onClose(); onClose() },
                open = true,
            )
        }

        // Caps the pill at 640dp so a long label cannot stretch across the screen.
        Box(Modifier.align(Alignment.BottomEnd).widthIn(max = 640.dp)) {
            WatchLivePill(wall, watching)
        }
    }
}

/**
 * GENERIC has no entry here, because backgroundOf resolves it from the sport instead.
 */
private val BACK_BACKGROUND = mapOf(
    WallKind.NCAA to R.drawable.wall_background_ncaa,
    WallKind.NCAAWBB to R.drawable.wall_background_ncaa_wbb,
    WallKind.NBA to R.drawable.wall_background_nba,
)

/**
 * Any kind other than GENERIC that is missing from BACK_BACKGROUND makes getValue throw. For
 * GENERIC, basketball is checked before football, and any other sport falls back to
 * wall_background_ctrain.
 */
fun backgroundOf(kind: WallKind): Int = when (kind) {
    WallKind.GENERIC -> when {
        Leagues.isBasketball(kind.sport) -> R.drawable.wall_background_court
        Leagues.isFootball(kind.sport) -> R.drawable.wall_background_field
        else -> R.drawable.wall_background_ctrain
    }
    else -> BACK_BACKGROUND.getValue(kind)
}
