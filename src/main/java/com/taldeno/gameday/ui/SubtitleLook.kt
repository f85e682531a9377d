package com.taldeno.gameday.ui

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.taldeno.gameday.R
import com.taldeno.gameday.tracks.TrackPrefs

object SubtitleLook {
    // Scrim behind each caption line: Palette.bg at 60% alpha.
    private val BOX = Palette.bg.copy(alpha = 0.6f).toArgb()

    /**
     * Null on any font lookup failure; captions then use the default typeface.
     */
    fun typeface(context: Context): Typeface? =
        runCatching { ResourcesCompat.getFont(context, R.font.geist_medium) }.getOrNull()

    // Restyle the subtitle view in place: brand colour, optional scrim and size.
    fun apply(view: SubtitleView, prefs: TrackPrefs, typeface: Typeface?) {
        view.setStyle(
            CaptionStyleCompat(
                Palette.text.toArgb(),
                if (prefs.box) BOX else 0,
                0,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Palette.bg.toArgb(),
                typeface,
            ),
        )
        // Size preference scales the default fraction, e.g. scale 1.5 gives 1.5 times the default
        // caption height.
        view.setFractionalTextSize(prefs.size.scale * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
        // Embedded stream font sizes would override the preference, so they are ignored.
        view.setApplyEmbeddedFontSizes(false)
        // Always resets to the lowered padding; callers raise it afterwards with bottom(true) when
        // needed.
        view.setBottomPaddingFraction(bottom(false))
    }

    // Bottom padding fraction for the captions, higher when raised.
    fun bottom(raised: Boolean): Float = if (raised) 0.24f else 0.1f

    fun apply(view: PlayerView, prefs: TrackPrefs) {
        // A player without a subtitle view is left untouched.
        view.subtitleView?.let { apply(it, prefs, typeface(view.context)) }
    }
}
