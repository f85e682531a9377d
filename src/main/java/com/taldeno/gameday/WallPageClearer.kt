package com.taldeno.gameday

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.walls.WallKind
import kotlinx.coroutines.CoroutineScope

/** Effect body that drops the wall page held in [page]. */
internal fun clearWallPage(page: MutableState<WallKind?>): suspend CoroutineScope.() -> Unit = {
    page.value = null
}
