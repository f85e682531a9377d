package com.taldeno.gameday.data

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.Writer
import kotlinx.serialization.json.Json

/**
 * Imports an M3U playlist and serves a *normalized* model built from it, never
 * the raw text. The import is bounded by [Caps], and the index is written to
 * `vod_index.tsv.tmp` and renamed to `vod_index.tsv` once complete.
 *
 * Output files:
 *   - `vod_index.tsv`                flat line-per-item index
 *   - `vod_MOVIE_<catId>.json`  /
 *     `vod_SERIES_<catId>.json`      per-category JSON arrays of VOD items
 *   - `vod_MOVIE_categories.tsv` /
 *     `vod_SERIES_categories.tsv`    category id → label
 *   - `playlist_movie_urls.tsv` /
 *     `playlist_episode_urls.tsv`    VOD stream URLs (see [PlaylistUrls])
 *   - `playlist_urls.tsv`            live stream URLs
 *
 * @param listDir directory for live metadata and the live URL table
 * @param vodDir  directory for the VOD index, shards and URL tables
 */
class PlaylistStore(
    private val listDir: File,
    private val vodDir: File,
    /**
     * Hard ceilings. These bound what a malformed or hostile feed can make us
     * do, not how big a normal one gets.
     */
    private val caps: Caps = Caps(),
) {
    /** Bounds applied by [import]. */
    data class Caps(
        val live: Int = 150_000,
        val vod: Int = 300_000,
        /** Ceiling on index bytes, checked before each VOD entry. */
        val vodBytes: Long = 150L shl 20,
        /**
         * Cap on per-category shard writers held open at once; the least recently
         * used one is closed and later reopened for append.
         */
        val openWriters: Int = 64,
    )

    /**
     * Fields left at their default values are omitted from the shard JSON.
     */
    private val json = Json { encodeDefaults = false }

    /** Import outcome for the status screen + the import worker. */
    class Result(
        val list: LiveList,
        val movies: Int,
        val episodes: Int,
        val shows: Int,
        val header: M3u.Header?,
        val stats: M3u.Stats,
        /** True when a [caps] ceiling stopped the scan early. */
        val capped: Boolean,
        /** Peak simultaneous shard writers across the pass — the resource the caps bound. */
        val maxOpenWriters: Int,
    )

    /**
     * Stream [input] (already decompressed), building the index, the URL tables
     * and the paged JSON cache. Blocking; run on the import worker.
     */
    fun import(input: InputStream): Result {
        listDir.mkdirs()
        vodDir.mkdirs()
        val pool = HashMap<String, String>()
        /**
         * Equal strings share one instance, so repeated group names and tvg ids don't each hold
         * their own copy during the scan.
         */
        fun intern(s: String): String = pool.getOrPut(s) { s }
        val catIds = HashMap<String, String>()
        /**
         * Memoised so each group's id is derived only once.
         */
        fun catId(group: String): String = catIds.getOrPut(group) { PlaylistIds.categoryId(group) }

        val categories = LinkedHashMap<String, String>() // catId → group
        val live = ArrayList<LiveChannel>()
        val liveSeen = PlaylistIds.Allocator()
        val movieSeen = PlaylistIds.Allocator()
        val episodeSeen = PlaylistIds.Allocator()
        val showSeen = PlaylistIds.Allocator()
        val seriesOf = HashMap<String, Long>()
        val episodeCount = HashMap<Long, Int>()
        val liveUrls = PlaylistUrls.Builder()
        val movieUrls = PlaylistUrls.Builder()
        val episodeUrls = PlaylistUrls.Builder()
        // Honour a hard byte ceiling so a huge feed can't grow the cache unbounded.
        val usable = vodDir.usableSpace
        /**
         * usableSpace reports 0 when the size can't be determined, so the hard ceiling alone
         * applies.
         */
        val capBytes = if (usable <= 0L) {
            caps.vodBytes
        } else {
            // The smaller of the hard ceiling and half of (free − RESERVE), so
            // RESERVE always stays unwritten.
            val spare = (usable - RESERVE).coerceAtLeast(0L)
            // For example, with 1 GiB free: spare = 1024 − 64 = 960 MiB, half is 480 MiB, so the
            // 150 MiB ceiling applies. With 200 MiB free: (200 − 64) / 2 = 68 MiB.
            minOf(caps.vodBytes, spare / 2)
        }
        var header: M3u.Header? = null
        var movies = 0
        var episodes = 0
        var shardBytes = 0L
        var capped = false

        // The index is written as the scan runs and closed before it's read back
        // to build the shards.
        val tmp = File(vodDir, "$INDEX.tmp")
        val stats = tmp.bufferedWriter().use { index ->
            M3u.parse(input, onHeader = { header = it }) { entry ->
                val group = intern(entry.group)
                when (val kind = PlaylistVod.kind(entry)) {
                    PlaylistVod.Kind.LIVE -> {
                        // A live entry over the cap is skipped here. VOD entries are still counted
                        // against their own caps.
                        if (live.size >= caps.live) { capped = true; return@parse }
                        val id = liveSeen.idFor(entry.url)
                        val cid = catId(group)
                        categories.putIfAbsent(cid, group)
                        live.add(LiveChannel(id, entry.name, cid, entry.logo, entry.tvgId != null, 0, entry.tvgId?.let(::intern)))
                        liveUrls.add(id, entry.url, entry.headers)
                    }
                    PlaylistVod.Kind.MOVIE -> {
                        // The byte check runs before the write, so the line that crosses capBytes
                        // is still written and the total can overshoot by one line. A rejected
                        // entry is dropped and flags capped, but later entries are still offered
                        // to this lambda.
                        if (movies + episodes >= caps.vod || shardBytes >= capBytes) { capped = true; return@parse }
                        val id = movieSeen.idFor(entry.url)
                        shardBytes += writeIndexLine(index, "M", catId(group), id, 0L, 0, 0, entry, ext(entry.url), "", group)
                        movieUrls.add(id, entry.url, entry.headers)
                        movies++
                    }
                    PlaylistVod.Kind.EPISODE -> {
                        if (movies + episodes >= caps.vod || shardBytes >= capBytes) { capped = true; return@parse }
                        val id = episodeSeen.idFor(entry.url)
                        val ep = PlaylistVod.episode(entry.name)
                        val show = ep?.show ?: entry.name.trim()
                        val cid = catId(group)
                        // Namespace per category, so shows with the same name in
                        // different categories stay distinct.
                        val sid = seriesOf.getOrPut("$group\n${ep?.key ?: PlaylistVod.showKey(show)}") {
                            showSeen.idForKey("$group\n${ep?.key ?: PlaylistVod.showKey(show)}")
                        }
                        // Without a parsed episode code, number by line order
                        // within the show and use season 1.
                        val number = ep?.number ?: run {
                            // With no parsed code, the first such episode of a show gets 1, the
                            // next 2, and so on in file order, per series id.
                            val n = episodeCount.getOrDefault(sid, 0) + 1
                            episodeCount[sid] = n
                            n
                        }
                        shardBytes += writeIndexLine(index, "E", cid, id, sid, ep?.season ?: 1, number, entry, ext(entry.url), show, group)
                        episodeUrls.add(id, entry.url, entry.headers)
                        episodes++
                    }
                }
            }
        }
        /**
         * The index is renamed only after its writer is closed, so readers see either the previous
         * index or a complete new one.
         */
        tmp.renameTo(File(vodDir, INDEX)) // atomic commit

        // Hand live metadata to the cache and write the URL tables before the
        // shard pass.
        AllChannelsCache.save(listDir, live, categories)
        liveUrls.save(File(listDir, LIVE_URLS))
        movieUrls.save(File(vodDir, MOVIE_URLS))
        episodeUrls.save(File(vodDir, EPISODE_URLS))

        /**
         * This reads back the renamed index, so it must run after the rename above.
         */
        val (shows, maxOpen) = writeShards()
        return Result(
            list = LiveList(categories, live),
            movies = movies,
            episodes = episodes,
            shows = shows,
            header = header,
            stats = stats,
            capped = capped,
            maxOpenWriters = maxOpen,
        )
    }

    /** Writes one tab-separated index line and returns its length in characters. */
    private fun writeIndexLine(
        w: Writer, kind: String, cat: String, id: Long, series: Long,
        season: Int, episode: Int, e: M3u.Entry, ext: String, showName: String, group: String,
    ): Long {
        // The field order must match Row.of, which reads the fields by position. Only the trailing
        // name may contain extra tabs, and flat removes them anyway.
        val line =
            "$kind\t$cat\t$id\t$series\t$season\t$episode\t${e.durationSecs.coerceAtLeast(0L)}\t" +
                "$ext\t${flat(e.logo ?: "")}\t${flat(showName)}\t${flat(group)}\t${flat(e.name)}\n"
        w.write(line)
        // This counts UTF-16 characters, not encoded bytes, so non-ASCII text adds less to
        // shardBytes than it takes on disk.
        return line.length.toLong()
    }

    private fun writeShards(): Pair<Int, Int> {
        // Shards are appended to through a bounded LRU of open writers; an evicted
        // shard is reopened in append mode, so the output is identical.
        val writers = Writers(vodDir, caps.openWriters)

        val cats = mapOf(
            VodKind.MOVIE to LinkedHashMap<String, String>(),
            VodKind.SERIES to LinkedHashMap<String, String>(),
        )
        var shows = 0
        val seenShows = PlaylistIds.LongSet()
        // The index writer is already closed by the time this runs, so it doesn't
        // add to the open shard writers.
        vodDir.resolve(INDEX).bufferedReader().use { r ->
            r.lineSequence().forEach { line ->
                val row = Row.of(line) ?: return@forEach
                val item = when (row.kind) {
                    "M" -> VodItem(VodKind.MOVIE, row.id, row.name, row.logo, null, 0L, row.cat, row.ext.ifEmpty { null })
                    "E" -> if (seenShows.add(row.show)) {
                        shows++
                        VodItem(VodKind.SERIES, row.show, row.showName, row.logo, null, 0L, row.cat)
                    } else null
                    else -> null
                } ?: return@forEach
                // A category's label is taken from the first row that uses it.
                cats.getValue(item.kind).putIfAbsent(row.cat, row.group)
                writers.write("vod_${item.kind.name}_${row.cat}.json", json.encodeToString(VodItem.serializer(), item))
            }
        }
        writers.finish()

        // Category label sets, one file per kind.
        for ((kind, map) in cats) {
            val f = File(vodDir, "vod_${kind.name}_categories.tsv")
            val t = File(vodDir, "${f.name}.tmp")
            // This is written to a temp file and renamed, so readers never see a half-written
            // label file.
            t.writeText(map.entries.joinToString("\n") { (id, group) -> "$id\t${flat(group)}" })
            t.renameTo(f)
        }
        return shows to writers.maxOpen
    }

    /**
     * Bounded, append-oriented shard writers. At most `cap` are open at once
     * (LRU-evicted), so the number of open file descriptors stays fixed
     * regardless of how many categories the feed has.
     *
     * `counts` tracks the items written per shard; it is bounded by [Caps.vod].
     */
    private class Writers(private val dir: File, private val cap: Int) {
        var maxOpen = 0
            private set
        /**
         * Access order (third argument true) turns this into an LRU: each get or put moves the
         * shard to the tail, so the eldest entry is the least recently written. The evicted writer
         * is closed here, which flushes its buffer before it is dropped.
         */
        private val open = object : LinkedHashMap<String, Writer>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Writer>): Boolean {
                if (size <= cap) return false
                eldest.value.close(); return true
            }
        }
        private val counts = HashMap<String, Int>()

        fun write(name: String, item: String) {
            val n = counts[name] ?: 0
            val w = open.getOrPut(name) {
                // The first open of a shard (n == 0) truncates any file left from an earlier
                // import. Later opens, after an eviction, append, so the output matches a shard
                // that was never closed.
                BufferedWriter(OutputStreamWriter(FileOutputStream(File(dir, name), n > 0), Charsets.UTF_8), 8192)
            }
            // This is measured after any eviction on insert, so it never exceeds cap.
            maxOpen = maxOf(maxOpen, open.size)
            // The first item opens the JSON array and every later one is preceded by a comma. The
            // closing bracket is written only by finish.
            w.write(if (n == 0) "[" else ",")
            w.write(item)
            counts[name] = n + 1
        }

        /** Close everything and terminate each (re)opened shard as valid JSON. */
        fun finish() {
            open.values.forEach { it.close() }
            open.clear()
            // Every shard that got at least one item is reopened in append mode to add "]". Until
            // this runs, no shard is valid JSON.
            for (name in counts.keys) {
                BufferedWriter(OutputStreamWriter(FileOutputStream(File(dir, name), true), Charsets.UTF_8), 8192).use { it.write("]") }
            }
        }
    }

    /**
     * One index line, parsed positionally in the order it is written above.
     * Exactly 12 fields (`limit = 12` keeps any tab inside the trailing NAME
     * from splitting).
     */
    private class Row(
        val kind: String, val cat: String, val id: Long, val show: Long, val season: Int, val number: Int,
        val duration: Long, val ext: String, val logo: String?, val showName: String, val group: String, val name: String,
    ) {
        companion object {
            fun of(line: String): Row? {
                // With limit 12, any tabs beyond the eleventh stay inside the last field.
                val f = line.split('\t', limit = 12)
                if (f.size != 12) return null
                // Only a bad id rejects the row. Other unreadable numbers fall back to series 0,
                // season 1, episode 0 and duration 0.
                return Row(f[0], f[1], f[2].toLongOrNull() ?: return null, f[3].toLongOrNull() ?: 0L, f[4].toIntOrNull() ?: 1, f[5].toIntOrNull() ?: 0, f[6].toLongOrNull() ?: 0L, f[7], f[8].ifEmpty { null }, f[9], f[10], f[11])
            }
        }
    }

    // ── read side ───────────────────────────────────────────────────────────

    /** The flat index file; it exists only after the first import. Caller filters/pages. */
    val indexFile: File get() = File(vodDir, INDEX)

    /**
     * Returns null when the table can't be loaded, for example before the first import.
     */
    fun movieUrls(): PlaylistUrls? = PlaylistUrls.load(File(vodDir, MOVIE_URLS))
    fun episodeUrls(): PlaylistUrls? = PlaylistUrls.load(File(vodDir, EPISODE_URLS))
    fun liveUrls(hostOverride: String? = null): PlaylistUrls? = PlaylistUrls.load(File(listDir, LIVE_URLS), hostOverride)

    /**
     * A movie from the playlist, as a listed-only detail. Its container
     * extension comes from the movie URL table.
     */
    fun movie(id: Long): MovieDetails {
        val url = movieUrls()?.url(id) ?: throw NoSuchElementException("movie $id isn't in the playlist")
        // A URL with no recognisable extension is treated as mp4.
        return MovieDetails.listedOnly(ext(url).ifEmpty { "mp4" })
    }

    /**
     * A series from the playlist — grouped episodes straight out of the index, so
     * a series opens with no network round-trip.
     */
    fun series(id: Long): SeriesDetails {
        val episodes = sortedMapOf<Int, MutableList<Episode>>()
        // Each call scans the whole index. A missing index yields no episodes and so the exception
        // below.
        if (indexFile.exists()) indexFile.bufferedReader().useLines { seq ->
            seq.forEach { line ->
                if (!line.startsWith("E\t")) return@forEach
                val row = Row.of(line) ?: return@forEach
                if (row.show != id) return@forEach
                // The title falls back to "Episode N" when the name has no parsed remainder or it
                // is blank.
                val payload = PlaylistVod.episode(row.name)?.rest?.takeIf { it.isNotBlank() } ?: "Episode ${row.number}"
                episodes.getOrPut(row.season) { mutableListOf() } += Episode(
                    row.id, row.season, row.number, payload, "", row.duration, row.logo, row.ext.ifEmpty { "mp4" },
                )
            }
        }
        if (episodes.isEmpty()) throw NoSuchElementException("series $id isn't in the playlist")
        // Seasons are in ascending order, and episodes are sorted by number within each season.
        return SeriesDetails("", "", "", "", null, null, episodes.mapValues { (_, eps) -> eps.sortedBy { it.number } }.toSortedMap())
    }

    companion object {
        const val INDEX = "vod_index.tsv"
        const val MOVIE_URLS = "playlist_movie_urls.tsv"
        const val EPISODE_URLS = "playlist_episode_urls.tsv"
        const val LIVE_URLS = "playlist_urls.tsv"

        /** Free bytes the import always leaves on the volume (64 MiB). */
        private const val RESERVE = 64L shl 20

        /** Container extension from the stream URL path (before any query). */
        fun ext(url: String): String {
            val cut = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
            val name = url.substring(0, cut).substringAfterLast('/')
            val e = name.substringAfterLast('.', "")
            return if (e.length in 1..5 && e.all { it.isLetterOrDigit() }) e.lowercase() else ""
        }

        /** Strip tabs/newlines so a name can't break the TSV or JSON lines. */
        private fun flat(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    }
}
