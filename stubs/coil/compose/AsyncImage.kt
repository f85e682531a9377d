// Stand-in for coil.compose.AsyncImage (coil-compose). Coil isn't served here for desktop Compose, so the model (a URL)
// is fetched with OkHttp and decoded with skia on Dispatchers.IO; the last images are kept in memory by URL. While
// loading, or when the model is null or fails, the layout takes the modifier's place with nothing drawn.
package coil.compose

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val client = OkHttpClient()
private val memory = LruCache<String, ImageBitmap>(64)

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val url = model?.toString()
    val image by produceState(url?.let { memory.get(it) }, url) {
        if (url != null && value == null) value = withContext(Dispatchers.IO) { runCatching { fetch(url) }.getOrNull() }
    }
    val loaded = image
    if (loaded == null) Box(modifier) else Image(loaded, contentDescription, modifier, contentScale = contentScale)
}

private fun fetch(url: String): ImageBitmap? {
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) return null
        val bytes = response.body?.bytes() ?: return null
        return org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap().also { memory.put(url, it) }
    }
}
