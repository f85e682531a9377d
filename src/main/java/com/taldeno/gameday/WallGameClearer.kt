package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Effect body that drops the wall game held in [game]. */
internal fun clearWallGame(game: MutableState<GameView?>): suspend CoroutineScope.() -> Unit = {
    game.value = null
}
