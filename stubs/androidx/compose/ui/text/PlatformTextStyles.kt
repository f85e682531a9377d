// Stand-in for the Android form PlatformTextStyle(includeFontPadding) of androidx.compose.ui.text (ui-text-android).
// Desktop text has no font padding to include, so it gives the empty desktop PlatformTextStyle.
package androidx.compose.ui.text

@Suppress("UNUSED_PARAMETER")
fun PlatformTextStyle(includeFontPadding: Boolean): PlatformTextStyle =
    PlatformTextStyle(spanStyle = null, paragraphStyle = null)
