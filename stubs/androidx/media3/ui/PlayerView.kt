// Stand-in for androidx.media3.ui PlayerView, SubtitleView and CaptionStyleCompat (media3-ui). Plain views: they keep
// what is set on them (player, controller and buffering settings, caption style, sizes and cues) and draw nothing.
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.common.text.Cue

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var player: Player? = null
    var useController = true
    var resizeMode = 0
    private var showBuffering = 0

    /** The view the player's captions are shown in. */
    val subtitleView: SubtitleView? = SubtitleView(context).also { addView(it) }

    fun setShowBuffering(showBuffering: Int) {
        this.showBuffering = showBuffering
    }
}

class SubtitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var cues = emptyList<Cue>()
    private var style = CaptionStyleCompat.DEFAULT
    private var textSizeType = TypedValue.COMPLEX_UNIT_FRACTION
    private var textSize = DEFAULT_TEXT_SIZE_FRACTION
    private var applyEmbeddedFontSizes = true
    private var bottomPaddingFraction = DEFAULT_BOTTOM_PADDING_FRACTION

    fun setCues(cues: List<Cue>?) {
        this.cues = cues.orEmpty()
        invalidate()
    }

    fun setStyle(style: CaptionStyleCompat) {
        this.style = style
        invalidate()
    }

    fun setFractionalTextSize(fractionOfHeight: Float) {
        textSizeType = TypedValue.COMPLEX_UNIT_FRACTION
        textSize = fractionOfHeight
        invalidate()
    }

    fun setFixedTextSize(unit: Int, size: Float) {
        textSizeType = unit
        textSize = size
        invalidate()
    }

    fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean) {
        this.applyEmbeddedFontSizes = applyEmbeddedFontSizes
        invalidate()
    }

    fun setBottomPaddingFraction(bottomPaddingFraction: Float) {
        this.bottomPaddingFraction = bottomPaddingFraction
        invalidate()
    }

    companion object {
        const val DEFAULT_TEXT_SIZE_FRACTION = 0.0533f
        const val DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f
    }
}

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?,
) {
    companion object {
        const val EDGE_TYPE_NONE = 0
        const val EDGE_TYPE_OUTLINE = 1
        val DEFAULT = CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, EDGE_TYPE_NONE, Color.WHITE, null)
    }
}
