/*
 * Decodes wall background bitmaps from resources, checking the cache before each decode and
 * storing only decodes that succeed.
 */
package com.taldeno.gameday.ui

import android.content.res.Resources
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.taldeno.gameday.walls.WallKind

// Decodes each wall's background once and shares the bitmap.
internal object WallThumbs {
    private val cache = HashMap<WallKind, ImageBitmap>()

    fun cached(kind: WallKind): ImageBitmap? =
        synchronized(cache) { cache[kind] }

    fun load(res: Resources, kind: WallKind): ImageBitmap? =
        cached(kind) ?: runCatching {
            // A thrown exception or null decode gives null and leaves the cache untouched, so the
            // next call tries again.
            BitmapFactory.decodeResource(res, backgroundOf(kind))?.asImageBitmap()
        }.getOrNull()?.also { b -> synchronized(cache) { cache[kind] = b } }
}
