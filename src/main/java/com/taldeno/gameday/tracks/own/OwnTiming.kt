package com.taldeno.gameday.tracks.own

/**
 * Timing helpers for uploaded subtitles: the offset applied to them, which cues are
 * showing at a position, and how an offset is described.
 */
object OwnTiming {

    /** The largest offset, in either direction. */
    const val MAX_MS = 600_000L

    /** One press of the small nudge button. */
    const val SMALL_MS = 500L

    /** One press of the large nudge button. */
    const val BIG_MS = 5_000L

    // How many cues back [at] looks for one that still covers the moment.
    private const val LOOK_BACK = 24

    fun nudge(offsetMs: Long, deltaMs: Long) =
        (offsetMs + deltaMs).coerceIn(-MAX_MS, MAX_MS)

    /**
     * The cues showing at [positionMs] with the given offset, in start order.
     * [cues] must be sorted by start time.
     */
    fun at(cues: List<OwnCue>, positionMs: Long, offsetMs: Long): List<OwnCue> {
        if (cues.isEmpty()) return emptyList()
        // A positive offset shows cues later, so the file time is the position minus the offset:
        // at 10,000 ms with +1,500 the cues at 8,500 ms are shown.
        val t = positionMs - offsetMs
        var lo = 0
        var hi = cues.size - 1
        var start = -1
        while (lo <= hi) {
            // Finds the last cue starting at or before t; ushr keeps the midpoint from going
            // negative if the sum overflows.
            val mid = (lo + hi) ushr 1
            if (cues[mid].startMs <= t) {
                start = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        if (start < 0) return emptyList()
        val out = ArrayList<OwnCue>(2)
        var i = start
        // Only the last 24 starters are checked, so a long cue that began more than 24 cues
        // earlier is not returned.
        while (i >= 0 && start - i < LOOK_BACK) {
            val c = cues[i]
            // Inserting at the front keeps the result in start order while walking backwards.
            if (c.endMs > t) out.add(0, c)
            i--
        }
        return out
    }

    /** A short signed form, such as "+1.5 s". */
    fun short(offsetMs: Long): String = when {
        offsetMs == 0L -> "0 s"
        offsetMs > 0 -> "+${seconds(offsetMs)} s"
        else -> "-${seconds(-offsetMs)} s"
    }

    /** A form for sentences, such as "1.5 s later". */
    fun words(offsetMs: Long): String = when {
        offsetMs == 0L -> "as the file has them"
        offsetMs > 0 -> "${seconds(offsetMs)} s later"
        else -> "${seconds(-offsetMs)} s earlier"
    }

    /**
     * One sentence on how many other episodes from the same upload move with a nudge,
     * or null when there are none.
     */
    fun carried(n: Int): String? = when {
        n <= 0 -> null
        n == 1 -> "1 more episode from this upload moves with it"
        else -> "$n more episodes from this upload move with it"
    }

    private fun seconds(ms: Long): String =
        (ms / 1000).let { whole ->
            val tenth = (ms % 1000) / 100
            // The tenth is cut, not rounded: 1,590 ms gives "1.5" and 2,040 ms gives "2".
            if (tenth == 0L) "$whole" else "$whole.$tenth"
        }
}
