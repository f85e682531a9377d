/*
 * Decodes drawable resources into Compose images at reduced size and keeps each success in a map
 * keyed by resource id, locked on that map. A failed or null decode returns null and is not
 * stored, so a later call tries again.
 */
package com.taldeno.gameday.ui

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.HashMap

/** Resource images decoded at half size and cached by id. */
internal object HomeArt {
    private val cache = HashMap<Int, ImageBitmap>()
    fun cached(id: Int): ImageBitmap? = synchronized(cache) { cache[id] }

    fun load(res: Resources, id: Int): ImageBitmap? {
        cached(id)?.let { return it }
        val bmp =
            runCatching {
                // A sample size of 2 halves each side, so an 800×600 image decodes at 400×300.
                BitmapFactory
                    .decodeResource(
                        res,
                        id,
                        BitmapFactory.Options().apply { inSampleSize = 2 },
                    )?.asImageBitmap()
            }.getOrNull()
        if (bmp != null) synchronized(cache) { cache[id] = bmp }
        return bmp
    }
}
