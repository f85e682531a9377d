// Stand-in for the Android form of androidx.compose.ui.text.font.Font(resId, weight) (ui-text-android). On desktop the
// common Font(resId) can't be loaded when drawn, so this one makes a loaded font whose bytes are read from the res/font
// file through the host activity's Resources (set by setContent) when the text is first laid out.
package androidx.compose.ui.text.font

import android.content.res.Resources

/** Resources the res/font files are read from; the Compose host sets it. */
internal var fontResources: Resources? = null

fun Font(resId: Int, weight: FontWeight): Font =
    androidx.compose.ui.text.platform.Font("res/font/$resId", {
        checkNotNull(fontResources) { "no Resources to read font $resId from" }.openRawResource(resId).use { it.readBytes() }
    }, weight, FontStyle.Normal)
