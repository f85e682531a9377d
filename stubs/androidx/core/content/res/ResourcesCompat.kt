// Stand-in for androidx.core.content.res.ResourcesCompat (core): getFont loads the res/font typeface through
// Resources.getFont, or gives Typeface.DEFAULT when the font can't be loaded.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {
    @JvmStatic
    fun getFont(context: Context, id: Int): Typeface? =
        runCatching { context.resources.getFont(id) }.getOrNull() ?: Typeface.DEFAULT
}
