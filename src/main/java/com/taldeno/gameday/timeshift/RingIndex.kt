package com.taldeno.gameday.timeshift

import kotlin.collections.ArrayDeque
import kotlin.math.max

/*
 * The write-time index of what lives in the ring -- a key frame lands here as it
 * is written, an expired segment is sealed here and later dropped. Every
 * question about the shift window is answered from these two collections, not
 * from the ring bytes: seek positions, where the window starts, how far behind a
 * position is. That is why nothing here ever reads the ring it describes.
 */
class RingIndex {
    companion object {
        const val BACKOFF_MS = 500L
        const val EDGE_MS = 5000L
    }

    val entries: ArrayDeque<KeyEntry> = ArrayDeque()
    val segments: ArrayList<Segment> = ArrayList()

    /*
     * The segment carrying [id], or null once it has been forgotten.
     */
    fun segment(id: Int): Segment? = segments.find {
        it.id == id
    }

    fun next(seg: Segment): Segment?
    = segments.
        find {
            it.id > seg.id
        }

    val current: Segment?
        get() = segments.lastOrNull()

    fun add(e: KeyEntry) {
        entries.addLast(e)
    }

    /*
     * Drop key entries below [oldest] and seal every closed segment that ends at
     * or before it -- its bytes are about to be overwritten. Returns what was
     * sealed.
     */
    fun evict(oldest: Long): List<Segment> {
        // Entries are kept in write order, so every entry below [oldest] sits at the front and the
        // loop stops at the first one still readable.
        while (entries.isNotEmpty() && entries.first().offset < oldest) entries.removeFirst()
        // A segment that is still open is never sealed, even when its start has been overwritten.
        return segments.filter {
            !it.evicted && !it.open && it.end <= oldest
        }.onEach {
            it.evicted = true
        }
    }

    /*
     * Drop the structures of segments already sealed by [evict].
     */
    fun forget(ids: Collection<Int>) {
        segments.removeAll {
            it.evicted && it.id in ids
        }
    }

    private fun keysOf(seg: Int, floor: Long): Sequence<KeyEntry>
        = entries.asSequence().filter {
            it.seg == seg && it.offset >= floor
        }

    /*
     * The key is AT OR BEFORE the position -- a position strictly inside a gop
     * leaves no seek point forward, only backwards. [floor] keeps the answer in
     * the readable window; the last matching key in the index wins.
     */
    fun keyAtOrBefore(seg: Int, pts: Long, floor: Long = 0): KeyEntry? {
        var found: KeyEntry? = null
        for (e in keysOf(seg, floor)) if (e.pts <= pts) found = e
        return found
    }

    fun firstKey(seg: Int, floor: Long = 0): KeyEntry?
        = keysOf(seg, floor).firstOrNull()

    /*
     * The last key frame at least [lagPts] behind the segment's head. Falls back
     * to the first key while the segment is still younger than the margin.
     */
    fun liveKey(seg: Int, lagPts: Long): KeyEntry? {
        val headPts = segment(seg)?.headPts ?: return null
        var found: KeyEntry? = null
        // For example, with the head at 900000 and a lag of 450000, only keys at PTS 450000 or
        // earlier qualify, which is 5 s behind the head.
        for (e in keysOf(seg, 0)) if (e.pts <= headPts - lagPts) found = e
        return found ?: keysOf(seg, 0).firstOrNull()
    }

    /*
     * Stream rate from the first and last key frames; 0 while there are fewer
     * than two or no time lies between them.
     */
    fun bytesPerSecond(seg: Int): Long {
        val ks = keysOf(seg, 0).toList()
        if (ks.size < 2) return 0
        val span = ks.last().pts - ks.first().pts
        // For example, keys 1000000 bytes apart and 180000 PTS apart give 1000000 * 90000 / 180000
        // = 500000 bytes per second.
        return if (span <= 0) 0 else (ks.last().offset - ks.first().offset) * RingMath.PTS_PER_SECOND / span
    }

    /*
     * First ring byte to feed when joining [seg] at [pts].
     */
    fun seekPosition(seg: Int, pts: Long, oldest: Long): Long
        = seekPoint(seg, pts, oldest).second

    /*
     * The PTS of the key frame a seek lands on, paired with the ring position the
     * read starts from. Without a usable key the requested PTS is kept.
     */
    fun seekPoint(seg: Int, pts: Long, oldest: Long): Pair<Long, Long> {
        // For an unknown segment the position is 0, not a ring offset.
        val s = segment(seg) ?: return pts to 0L
        val floor = max(s.start, oldest)
        // When every key at or before [pts] has been overwritten, the seek moves forward to the
        // earliest key still readable.
        val k = keyAtOrBefore(seg, pts, floor) ?: firstKey(seg, floor)
            ?: return pts to RingMath.alignUp(floor)
        // The returned PTS is the key's, not the requested one, so the caller knows where playback
        // really resumes.
        return k.pts to RingMath.readFrom(k.offset, bytesPerSecond(seg), BACKOFF_MS, floor)
    }

    /*
     * How far [pts] lies behind the segment's head, counting the time since the
     * head arrived.
     */
    fun behindMs(seg: Int, pts: Long, nowMs: Long): Long {
        val s = segment(seg) ?: return 0
        val head = s.headPts ?: return 0
        // Wall time since the head arrived is added, so a stalled feed keeps growing the figure
        // instead of freezing it.
        return (nowMs - s.headArrivalMs).coerceAtLeast(0) + RingMath.ptsToMs(head - pts)
    }

    fun atEdge(seg: Int, pts: Long): Boolean {
        val c = current
        return c != null && c.id == seg && nearHead(seg, pts)
    }

    /*
     * True when [pts] is within [EDGE_MS] of the segment's head, or while the
     * head is still unknown.
     */
    fun nearHead(seg: Int, pts: Long): Boolean {
        val s = segment(seg) ?: return false
        // An unknown head counts as near, so a fresh segment is treated as live.
        val head = s.headPts ?: return true
        return RingMath.ptsToMs(head - pts) <= EDGE_MS
    }

    /*
     * What to show as behind: while playing at the live edge only the media
     * distance to the head, otherwise [behindMs].
     */
    fun shownBehindMs(seg: Int, pts: Long, nowMs: Long, playing: Boolean): Long
        = if (playing && atEdge(seg, pts)) segment(seg)?.headPts
            ?.let {
                // Wall time is left out here, so a live viewer is not shown as drifting behind
                // during gaps in arrival.
                RingMath.ptsToMs(it - pts).coerceAtLeast(0)
            } ?: 0
        else behindMs(seg, pts, nowMs)
    /*
     * How far behind the first readable key of the oldest readable segment lies.
     */
    fun oldestBehindMs(oldest: Long, nowMs: Long): Long {
        for (s in segments) {
            if (s.evicted) continue

            val k = firstKey(s.id, max(s.start, oldest)) ?: continue
            return behindMs(s.id, k.pts, nowMs)
        }

        return 0
    }

    /*
     * Behind figures of the first readable key of every readable segment after
     * the first one, skipping segments that need a header.
     */
    fun gapsBehindMs(oldest: Long, nowMs: Long): List<Long> {
        val gaps = mutableListOf<Long>()
        var prev: Long? = null

        for (s in segments) {
            if (s.evicted) continue

            val k = firstKey(s.id, max(s.start, oldest)) ?: continue
            val b = behindMs(s.id, k.pts, nowMs)

            // The first readable segment never gives a gap; a segment that needs a header still
            // updates [prev].
            if (prev != null && !s.needsHeader) gaps += b

            prev = b
        }

        return gaps
    }

    /*
     * Where a position measured as distance behind the edge lands -- the reverse
     * of behindMs. Overshooting clamps to the oldest readable key.
     */
    fun locate(behindMs: Long, oldest: Long, nowMs: Long): Spot? {
        var keep: Spot? = null

        // The walk runs newest first, so smaller behind values match first.
        for (s in segments.asReversed()) {
            if (s.evicted) continue

            val head = s.headPts ?: continue
            val k = firstKey(s.id, max(s.start, oldest)) ?: continue
            val home = (nowMs - s.headArrivalMs).coerceAtLeast(0)
            val depth = home + RingMath.ptsToMs(head - k.pts)

            // A value that falls in the time since this segment's head arrived, but past an older
            // segment's range, snaps to the older segment's first key.
            if (behindMs < home) return keep ?: Spot(s.id, head)

            // For example, with home 2000 and behindMs 5000, the spot is 3000 ms, or 270000 PTS,
            // before the head.
            if (behindMs <= depth) return Spot(s.id, head - RingMath.msToPts(behindMs - home))

            // The oldest readable key seen so far is remembered, so an overshoot clamps to it.
            keep = Spot(s.id, k.pts)
        }

        return keep
    }
}
