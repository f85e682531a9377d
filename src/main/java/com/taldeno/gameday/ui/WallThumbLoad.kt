package com.taldeno.gameday.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import com.taldeno.gameday.walls.WallKind
import kotlinx.coroutines.CoroutineScope

/** Suspend block loading the thumbnail of a wall kind from the given resources. */
internal fun wallThumbLoad(resources: Resources?, kind: WallKind): suspend CoroutineScope.() -> ImageBitmap? = {
    WallThumbs.load(resources!!, kind)
}
