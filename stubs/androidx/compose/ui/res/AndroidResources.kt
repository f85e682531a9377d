// Stand-in for the Android resource calls of androidx.compose.ui.res (ui-android): painterResource(Int),
// ImageBitmap.imageResource(Int) and stringResource(Int). Read through LocalContext's Resources; images are the raster
// drawables (PNG, JPEG, WebP) decoded with skia.
package androidx.compose.ui.res

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun painterResource(id: Int): Painter {
    val image = ImageBitmap.imageResource(id)
    return remember(image) { BitmapPainter(image) }
}

@Composable
fun ImageBitmap.Companion.imageResource(id: Int): ImageBitmap {
    val res = LocalContext.current.resources
    return remember(res, id) { decodeResource(res, id) }
}

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

private fun decodeResource(res: Resources, id: Int): ImageBitmap =
    Image.makeFromEncoded(res.openRawResource(id).use { it.readBytes() }).toComposeImageBitmap()
