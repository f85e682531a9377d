package com.taldeno.gameday.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * The programme guide, stored as a text file and indexed by channel id.
 *
 * The file begins `#yagi-guide 2\t<builtAt>` and then holds one programme a line,
 * `channel \t start \t stop \t title`, in UTF-8.
 *
 * Ids that differ only in case or surrounding blanks fold to one key, so a channel can be looked up
 * under any of its spellings. "What is on now" is a binary search over the programmes of the one
 * channel asked about.
 */
class GuideIndex private constructor(
    private val byChannel: Map<String, Array<Programme>>,
    /** The build time recorded with the guide. */
    val builtAt: Long,
) {
    /** Total programme rows held. */
    val size: Int = byChannel.values.sumOf { it.size }

    /** Latest stop time across the store, or 0 when empty. */
    val ends: Long = byChannel.values.maxOfOrNull { list -> list.maxOf { it.stop } } ?: 0L

    val channels: Int get() = byChannel.size

    /** Folded key → the id the store files it under; an id as sent needs no entry. */
    private val folded: Map<String, String>

    init {
        val folds = HashMap<String, String>()
        // Among ids folding to one key, the one with the most programmes wins; ties go to the
        // lower id.
        for ((id, programmes) in byChannel) {
            val key = key(id)
            val kept = folds[key]?.let { byChannel.getValue(it) }
            // A variant replaces the kept one when it has more programmes, or the same number and
            // a lexically lower id. The result then does not depend on the map's iteration order.
            if (kept == null || programmes.size > kept.size || programmes.size == kept.size && id < folds.getValue(key)) {
                folds[key] = id
            }
        }
        folded = folds
    }

    /**
     * The id the store files rows under for [id] — as sent (trimmed) when the store holds it
     * verbatim, otherwise the variant chosen for its folded key.
     */
    fun idOf(id: String?): String? {
        if (id == null) return null
        val asSent = id.trim()
        // The trimmed id is checked verbatim first, so an exact match always wins over the folded
        // choice.
        if (byChannel.containsKey(asSent)) return asSent
        return folded[key(asSent)]
    }

    /** Whether the guide holds programmes for [id] or one of its spellings. */
    fun has(id: String?): Boolean = idOf(id) != null

    /** Programmes for [id], start-ordered; empty when the guide has none. */
    fun programmes(id: String): List<Programme> = shows(id)?.asList() ?: emptyList()

    /** The show on [id] at [at], or null when the store has nothing. */
    fun on(id: String, at: Long): Programme? {
        val list = shows(id) ?: return null
        val hit = lastStartingBy(list, at)
        // Shows may overlap, so look back over the last few that started, latest first.
        var i = hit
        // At most four candidates are checked, the hit and the three before it. A longer show that
        // started earlier and is still running behind them is not found.
        val floor = maxOf(0, i - 3)
        // The first row found still running at at is returned. Since start order is scanned
        // backwards, this is the latest-starting show covering at.
        while (i >= floor) if (list[i].stop > at) return list[i] else i--
        return null
    }

    /** The first show starting after [at]; null past the end of what the guide holds. */
    fun after(id: String, at: Long): Programme? {
        val list = shows(id) ?: return null
        // The index is -1 when nothing has started yet, so this gives the first row. Past the last
        // row it goes beyond the array, and getOrNull returns null.
        return list.getOrNull(lastStartingBy(list, at) + 1)
    }

    /** Now and next together, whichever of them exist. */
    fun nowNext(id: String, at: Long): List<Programme> =
        listOfNotNull(on(id, at), after(id, at))

    private fun shows(id: String?): Array<Programme>? { return byChannel[idOf(id) ?: return null] }

    /** Index of the last programme starting at or before [at], or -1, by binary search. */
    private fun lastStartingBy(list: Array<Programme>, at: Long): Int {
        var lo = 0
        var hi = list.size - 1
        var found = -1
        while (lo <= hi) {
            // The unsigned shift halves the sum without going negative even if lo plus hi
            // overflows Int.
            val mid = (lo + hi) ushr 1
            if (list[mid].start <= at) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    /**
     * Accumulates the shows of one channel while the guide streams past, held as three parallel
     * arrays. When the arrays reach twice [cap], they are compacted to the earliest [cap]
     * programmes by start time.
     */
    private class Bucket(private val cap: Int) {
        private var n = 0
        private var starts = LongArray(8)
        private var stops = LongArray(8)
        private var titles = arrayOfNulls<String>(8)

        fun add(start: Long, stop: Long, title: String) {
            if (n == starts.size) {
                // Below twice cap the arrays grow; at twice cap they are compacted back to cap
                // rows, so a bucket holds at most twice cap rows however long the feed runs.
                if (n >= cap * 2) compact() else grow()
            }
            starts[n] = start
            stops[n] = stop
            titles[n] = title
            n++
        }

        private fun grow() {
            // Doubling is capped at twice cap so the last growth step lands exactly on the
            // compaction size. With cap 64, sizes run 8, 16, 32, 64, 128. The lower bound of one
            // more than the current size keeps growth going when cap is tiny or zero.
            val m = minOf(starts.size * 2, cap * 2).coerceAtLeast(starts.size + 1)
            starts = starts.copyOf(m); stops = stops.copyOf(m); titles = titles.copyOf(m)
        }

        private fun compact() {
            // The earliest cap rows are kept, so later shows are given up first. The arrays keep
            // their full size, which leaves room for another cap rows before the next compaction.
            val order = sortedUnique().take(cap)
            val s = LongArray(starts.size)
            val e = LongArray(starts.size)
            val t = arrayOfNulls<String>(starts.size)
            order.forEachIndexed { k, src -> s[k] = starts[src]; e[k] = stops[src]; t[k] = titles[src] }
            starts = s; stops = e; titles = t; n = order.size
        }

        private fun sortedUnique(): List<Int> {
            val order = (0 until n).sortedBy { starts[it] }
            val kept = ArrayList<Int>(order.size)
            // One row per start time within a channel; the first one added wins.
            for (idx in order) {
                if (kept.isNotEmpty() && starts[kept.last()] == starts[idx]) continue
                kept.add(idx)
            }
            return kept
        }

        /** The shows in start order, open-ended rows closed at the next programme's start, and
         *  those ending at or before [keepAfter] dropped; at most [cap] of them. */
        fun shows(keepAfter: Long): List<Programme> {
            val order = sortedUnique()
            val out = ArrayList<Programme>(minOf(order.size, cap))
            for (k in order.indices) {
                val p = order[k]
                val stop = when {
                    stops[p] > 0 -> stops[p]
                    k + 1 < order.size -> starts[order[k + 1]]
                    else -> starts[p] + 3600 // last row with no end: assume an hour
                }
                // Rows that end at or before their start are dropped, as are those over by the
                // cutoff. An open row whose next start equals its own never occurs here, since
                // sortedUnique keeps one row per start.
                if (stop <= starts[p] || stop <= keepAfter) continue
                out.add(Programme(titles[p]!!, starts[p], stop))
                if (out.size == cap) break
            }
            return out
        }
    }

    /** The rules a guide is read and stored within. */
    class Limits(
        val scan: Xmltv.Limits = Xmltv.Limits(),
        /** Programmes that ended this long before `now` are dropped. */
        val keepBefore: Long = 3 * 3600L,
        val perChannel: Int = 64,
        /** Rows written to the store at most. */
        val maxRows: Int = 200_000,
        /** Bytes written at most. */
        val maxFileBytes: Long = 12L shl 20,
    )

    /** The result of [Companion.build]. */
    class Built(
        val status: Status,
        val scan: Xmltv.Scan,
        /** Rows actually written. */
        val rows: Int,
        /** Channel ids written. */
        val channels: Int,
        /** Size of the file on disk. */
        val fileBytes: Long,
        /** Milliseconds the build took. */
        val millis: Long,
        /** Latest stop time written, 0 when nothing was. */
        val ends: Long = 0,
    ) {
        override fun toString() = "$status: ${scan.programmes} programmes " +
            "(${scan.delivered} kept by the scan, ${scan.skipped} skipped), " +
            "$rows rows over $channels channels, $fileBytes bytes, " +
            "$millis ms, ${scan.bytes} bytes read"
    }

    enum class Status {
        /** The file is in place; [GuideIndex.load] will read it. */
        WRITTEN,
        /** The document held no usable guide. */
        NO_GUIDE,
        /** Reported by the scan as [Xmltv.Outcome.CUT_OFF]. */
        CUT_OFF,
        /** Reported by the scan as [Xmltv.Outcome.TOO_BIG]. */
        TOO_BIG,
        /** Reported by the scan as [Xmltv.Outcome.TOO_SLOW]. */
        TOO_SLOW,
        /** The storage is too short of space, or the file could not be moved into place. */
        NO_SPACE,
    }

    /** Collects the programmes the scan delivers into one [Bucket] per channel. */
    private class Collector(
        /** Fold keys asked for, or null to keep every channel. */
        private val wanted: Set<String>?,
        private val keepAfter: Long,
        private val perChannel: Int,
    ) : Xmltv.Sink {
        private val buckets = HashMap<String, Bucket>()
        private val titles = HashMap<String, String>()

        override fun wants(channel: String, start: Long, stop: Long): Boolean {
            // Rows already over are refused before their title is read. With no stop, a row is
            // refused only when it started a day before the cutoff, since its end is not known
            // until the next start closes it.
            if (if (stop > 0) stop <= keepAfter else start <= keepAfter - 86_400) return false
            return wanted == null || key(channel) in wanted
        }

        override fun programme(channel: String, start: Long, stop: Long, title: String) {
            if (title.isEmpty()) return
            // Buckets are keyed by the trimmed id as sent, not the folded key. Spellings differing
            // in case are stored as separate ids and only join when looked up.
            val bucket = buckets.getOrPut(channel.trim()) { Bucket(perChannel) }
            // Equal titles are kept as one shared string across all channels.
            bucket.add(start, stop, titles.getOrPut(title) { title })
        }

        fun finish(keepAfter: Long): Map<String, List<Programme>> {
            val out = HashMap<String, List<Programme>>(buckets.size)
            for ((id, bucket) in buckets) bucket.shows(keepAfter).takeIf { it.isNotEmpty() }?.let { out[id] = it }
            return out
        }
    }

    /** Passes rows on with start and stop moved by [shift]; an open stop (0) stays open. */
    private class Shifted(private val sink: Xmltv.Sink, private val shift: Long) : Xmltv.Sink {
        /**
         * The shift is applied before the collector sees the times, so the cutoff is tested
         * against shifted times. A stop of 0 means open and is passed on as 0.
         */
        override fun wants(channel: String, start: Long, stop: Long): Boolean =
            sink.wants(channel, start + shift, if (stop > 0) stop + shift else 0)

        override fun programme(channel: String, start: Long, stop: Long, title: String) =
            sink.programme(channel, start + shift, if (stop > 0) stop + shift else 0, title)
    }

    companion object {
        private const val HEADER = "#yagi-guide 2"

        /** Trimmed and lower-cased, so ids differing in case or padding fold together. */
        fun key(id: String): String = id.trim().lowercase()

        /** Where the guide is stored under [dir]. */
        fun file(dir: File): File = File(dir, "guide/index.tsv")

        /**
         * Reads [input] and writes the store under [dir], through a temporary file that is
         * renamed into place.
         *
         * [wanted] is the fold keys worth keeping; null keeps every channel.
         */
        @Throws(IOException::class)
        fun build(
            input: InputStream,
            dir: File,
            now: Long,
            wanted: Set<String>?,
            limits: Limits = Limits(),
            shift: Long = 0,
        ): Built {
            val clock = System.nanoTime()
            val collector = Collector(wanted, now - limits.keepBefore, limits.perChannel)
            val sink: Xmltv.Sink = if (shift == 0L) collector else Shifted(collector, shift)
            val scan = Xmltv.scan(input, sink, limits.scan)
            fun done(status: Status, rows: Int = 0, channels: Int = 0, fileBytes: Long = 0, ends: Long = 0): Built =
                Built(status, scan, rows, channels, fileBytes, (System.nanoTime() - clock) / 1_000_000, ends)
            // Only a complete, in-time scan is stored; any other outcome returns before a file is
            // touched, so a previously stored guide stays as it was.
            when (scan.outcome) {
                Xmltv.Outcome.NOT_XMLTV, Xmltv.Outcome.EMPTY -> return done(Status.NO_GUIDE)
                Xmltv.Outcome.CUT_OFF -> return done(Status.CUT_OFF)
                Xmltv.Outcome.TOO_BIG -> return done(Status.TOO_BIG)
                Xmltv.Outcome.TOO_SLOW -> return done(Status.TOO_SLOW)
                Xmltv.Outcome.OK -> Unit
            }

            val lists = fit(collector.finish(now - limits.keepBefore), limits)
            if (lists.isEmpty()) return done(Status.NO_GUIDE)

            // Check for room before writing: twice the file's estimated size plus a megabyte.
            var rows = 0L
            // The estimate covers the 13-character header text plus slack for the tab, the time
            // digits and the newline.
            var fileBytes = 13L + HEADER_SLACK // header text plus the rest of its line
            for ((id, list) in lists) list.forEach { fileBytes += rowBytes(id, it) }
            val file = file(dir)
            file.parentFile?.mkdirs()
            val free = file.parentFile?.usableSpace ?: dir.usableSpace
            // A megabyte is needed above twice the estimate, which leaves room for the temporary
            // file alongside a guide already in place.
            if (free < fileBytes * 2 + (1L shl 20)) return done(Status.NO_SPACE)

            val tmp = File(file.path + ".tmp")
            try {
                FileOutputStream(tmp).use { stream ->
                    val out = stream.bufferedWriter()
                    out.append(HEADER).append('\t').append(now.toString()).append('\n')
                    for ((id, list) in lists) for (row in list) {
                        out.append(id).append('\t').append(row.start.toString()).append('\t')
                            .append(row.stop.toString()).append('\t').append(row.title).append('\n')
                        rows++
                    }
                    out.flush()
                    // The data is synced to the device before the rename, so a crash cannot leave
                    // a renamed file whose contents were never written.
                    stream.fd.sync()
                }
                // A failed rename removes the temporary file and is reported as NO_SPACE. The
                // stored guide then stays the previous one.
                if (!tmp.renameTo(file)) { tmp.delete(); return done(Status.NO_SPACE) }
            } catch (e: IOException) {
                // The partial temporary file is removed, and the error still propagates to the
                // caller.
                tmp.delete()
                throw e
            }
            return done(
                Status.WRITTEN,
                rows = rows.toInt(),
                channels = lists.size,
                fileBytes = file.length(),
                ends = lists.values.maxOf { programmes -> programmes.maxOf { it.stop } },
            )
        }

        /** What one row costs on disk, in bytes: the channel id, two 11-digit times, the
         *  separators and the title in UTF-8. */
        private fun rowBytes(channel: String, row: Programme): Long =
            channel.length + 22L + 4 + row.title.toByteArray(Charsets.UTF_8).size

        /**
         * Cuts every channel's rows to the same depth, the largest one whose rows and bytes, summed
         * over all channels, stay within the row and byte budgets. Channels left empty are dropped.
         */
        private fun fit(lists: Map<String, List<Programme>>, limits: Limits): Map<String, List<Programme>> {
            val longBest = lists.values.maxOfOrNull { it.size } ?: 0
            // Rows and bytes at each depth, summed over all channels.
            val cost = LongArray(longBest)
            val size = LongArray(longBest)
            for ((id, list) in lists) list.forEachIndexed { at, row ->
                cost[at]++; size[at] += rowBytes(id, row)
            }
            var rows = 0L
            var bytes = 0L
            var depth = 0
            // Depths are added in order while both budgets still hold. For example, with maxRows
            // 10, three channels of depth 4 cost 3 rows per depth: depths 1 to 3 total 9 rows, and
            // the fourth would make 12, so the depth stops at 3.
            while (depth < longBest && rows + cost[depth] <= limits.maxRows && bytes + size[depth] <= limits.maxFileBytes) {
                rows += cost[depth]; bytes += size[depth]; depth++
            }
            // When every depth fits, the lists are returned unchanged, with no copying.
            if (depth == longBest) return lists
            return lists.mapValues { (_, list) -> list.take(depth) }.filterValues { it.isNotEmpty() }
        }

        /**
         * Reads what a guide build last stored, or null when nothing usable is there. Only ids
         * whose key is in [inUse] are read; null reads them all.
         */
        @Throws(IOException::class)
        fun load(dir: File, inUse: Set<String>?): GuideIndex? {
            val file = file(dir)
            if (!file.isFile) return null
            file.bufferedReader().use { reader ->
                val head = reader.readLine() ?: return null
                // A file lacking this exact header and tab, such as one from another format
                // version, is treated as absent.
                if (!head.startsWith("$HEADER\t")) return null
                val builtAt = head.substringAfter('\t').toLongOrNull() ?: return null
                // Equal titles share one string.
                val byChannel = HashMap<String, ArrayList<Programme>>()
                val titles = HashMap<String, String>()
                reader.lineSequence().forEach { line ->
                    val t1 = line.indexOf('\t'); if (t1 < 1) return@forEach
                    val t2 = line.indexOf('\t', t1 + 1); if (t2 < 0) return@forEach
                    val t3 = line.indexOf('\t', t2 + 1); if (t3 < 0) return@forEach
                    val channel = line.substring(0, t1)
                    // Filtering by folded key happens before the times are parsed, which skips the
                    // work for channels not in use.
                    if (inUse != null && key(channel) !in inUse) return@forEach
                    val start = line.substring(t1 + 1, t2).toLongOrNull() ?: return@forEach
                    val stop = line.substring(t2 + 1, t3).toLongOrNull() ?: return@forEach
                    val title = line.substring(t3 + 1)
                    val shared = titles.getOrPut(title) { title }
                    byChannel.getOrPut(channel) { ArrayList() }.add(Programme(shared, start, stop))
                }
                return GuideIndex(
                    byChannel.mapValues { (_, shows) -> shows.sortedBy { it.start }.toTypedArray() },
                    builtAt,
                )
            }
        }

        /** Indexes already-timestamped programmes held in memory. */
        fun of(builtAt: Long, programmes: Map<String, List<Programme>>): GuideIndex =
            GuideIndex(programmes.mapKeys { it.key.trim() }.mapValues { it.value.sortedBy { p -> p.start }.toTypedArray() }, builtAt)

        /** Extra bytes allowed for the header line on top of the header text. */
        private const val HEADER_SLACK = 40
    }
}
