package com.taldeno.gameday.data

object ChannelsDue {

    /**
     * When [kind] next wants a download, given that its last saved set dates from [savedAt] and it
     * last asked at [lastTry]: its turn at the refresh cadence, from the last try (or save) that
     * anchors it, with neither stamp counted past [now], and [now] itself when there is no anchor.
     */
    fun at(kind: SourceKind, savedAt: Long, lastTry: Long, now: Long): Long {
        // A save stamp of zero, negative or in the future is ignored; a try stamp past now counts
        // as now.
        val anchor = maxOf(savedAt.takeIf { it in 1L..now } ?: 0L, minOf(lastTry, now))
        // With no anchor the kind is due at once, e.g. saved 1000 and tried 1500 gives 1500 plus
        // the cadence.
        return if (anchor <= 0) now else anchor + RefreshCadence.every(kind)
    }
}
