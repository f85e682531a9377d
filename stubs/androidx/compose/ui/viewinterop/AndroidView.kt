// Stand-in for androidx.compose.ui.viewinterop.AndroidView (ui-android). Compose desktop can't show an Android View:
// the view is made once from LocalContext and kept, update runs on it at each composition (so the state it reads
// makes it run again), and the layout takes the modifier's place with nothing drawn.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    update(view)
    Box(modifier)
}
