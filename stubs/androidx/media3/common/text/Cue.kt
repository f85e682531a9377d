// Stand-in for androidx.media3.common.text Cue and CueGroup (media3-common): a cue's text and placement, its
// builder, and a group of cues.
package androidx.media3.common.text

import android.text.Layout

class Cue private constructor(b: Builder) {
    val text: CharSequence? = b.text
    val textAlignment: Layout.Alignment? = b.textAlignment
    val line: Float = b.line
    val lineType: Int = b.lineType
    val lineAnchor: Int = b.lineAnchor
    val position: Float = b.position
    val positionAnchor: Int = b.positionAnchor

    fun buildUpon() = Builder().also {
        it.text = text
        it.textAlignment = textAlignment
        it.line = line
        it.lineType = lineType
        it.lineAnchor = lineAnchor
        it.position = position
        it.positionAnchor = positionAnchor
    }

    class Builder {
        internal var text: CharSequence? = null
        internal var textAlignment: Layout.Alignment? = null
        internal var line = DIMEN_UNSET
        internal var lineType = TYPE_UNSET
        internal var lineAnchor = TYPE_UNSET
        internal var position = DIMEN_UNSET
        internal var positionAnchor = TYPE_UNSET

        fun setText(text: CharSequence) = apply { this.text = text }

        fun setTextAlignment(textAlignment: Layout.Alignment?) = apply { this.textAlignment = textAlignment }

        fun setLine(line: Float, lineType: Int) = apply { this.line = line; this.lineType = lineType }

        fun setLineAnchor(lineAnchor: Int) = apply { this.lineAnchor = lineAnchor }

        fun setPosition(position: Float) = apply { this.position = position }

        fun setPositionAnchor(positionAnchor: Int) = apply { this.positionAnchor = positionAnchor }

        fun build() = Cue(this)
    }

    companion object {
        const val DIMEN_UNSET = -Float.MAX_VALUE
        const val TYPE_UNSET = Int.MIN_VALUE
        const val LINE_TYPE_FRACTION = 0
        const val ANCHOR_TYPE_START = 0
        const val ANCHOR_TYPE_END = 2
    }
}

class CueGroup(val cues: List<Cue>, val presentationTimeUs: Long) {
    companion object {
        val EMPTY_TIME_ZERO = CueGroup(emptyList(), 0)
    }
}
