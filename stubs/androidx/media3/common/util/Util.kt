// Stand-in for androidx.media3.common.util UnstableApi, Consumer and TimestampAdjuster (media3-common).
package androidx.media3.common.util

/** Marks media3 API that may change; an opt-in marker only (nothing checks it here). */
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi

fun interface Consumer<T> {
    fun accept(t: T)
}

/**
 * Moves timestamps by one offset: the first sample adjusted is pinned to [firstSampleTimestampUs], and every later
 * sample keeps its distance from that first one.
 */
class TimestampAdjuster(private val firstSampleTimestampUs: Long) {
    private var offsetUs: Long? = null

    fun adjustSampleTimestamp(timeUs: Long): Long {
        val offset = offsetUs ?: (firstSampleTimestampUs - timeUs).also { offsetUs = it }
        return timeUs + offset
    }

    companion object {
        fun ptsToUs(pts: Long): Long = pts * 1_000_000 / 90_000
    }
}
