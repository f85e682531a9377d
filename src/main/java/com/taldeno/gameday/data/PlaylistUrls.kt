package com.taldeno.gameday.data

import java.io.File

// Stream URLs per channel id. Each URL is stored as a shared prefix (everything up to the leaf
// segment), referenced by index into a short prefix list, plus a per-id suffix string, so URLs
// with an identical host+path share a single prefix entry.
//
// Keys are kept sorted so id -> address is a binary search over a primitive, parallel array.
class PlaylistUrls private constructor(
    private val ids: LongArray,
    private val prefixOf: IntArray,
    private val suffixes: Array<String>,
    private val prefixes: Array<String>,
    /** Per-channel request headers; empty for channels without any. */
    private val headerMap: Map<Long, Map<String, String>>
) : StreamUrls {

    val size: Int get() = ids.size

    fun url(id: Long): String? {
        val i = ids.binarySearch(id)
        if (i < 0) return null
        return prefixes[prefixOf[i]] + suffixes[i]
    }

    override fun live(id: Long, alternate: Boolean): String? {
        val s = url(id) ?: return null
        return if (alternate) Companion.alternate(s) else s
    }

    override fun headers(id: Long): Map<String, String> = headerMap[id].orEmpty()

    class Builder {
        private var n = 0
        private var ids = LongArray(1024)
        private var prefixOf = IntArray(1024)
        private var suffixes = arrayOfNulls<String>(1024)
        private val prefixIndex = HashMap<String, Int>()
        private val prefixes = ArrayList<String>()
        // Only channels that carry headers get an entry.
        private val headers = HashMap<Long, Map<String, String>>()

        val size: Int get() = n

        fun add(id: Long, url: String, headers: Map<String, String> = emptyMap()) {
            if (n == ids.size) {
                ids = ids.copyOf(n * 2)
                prefixOf = prefixOf.copyOf(n * 2)
                suffixes = suffixes.copyOf(n * 2)
            }
            val cut = cut(url)
            val prefix = url.substring(0, cut)
            ids[n] = id
            prefixOf[n] = prefixIndex.getOrPut(prefix) {
                prefixes.add(prefix)
                prefixes.size - 1
            }
            suffixes[n] = url.substring(cut)
            n++
            if (headers.isNotEmpty()) this.headers[id] = headers
        }

        fun build(): PlaylistUrls {
            val order = (0 until n).sortedWith { a, b -> ids[a].compareTo(ids[b]) }
            return PlaylistUrls(
                LongArray(n) { ids[order[it]] },
                IntArray(n) { prefixOf[order[it]] },
                Array(n) { suffixes[order[it]]!! },
                prefixes.toTypedArray(),
                HashMap(headers)
            )
        }

        /** Writes the store to [file], sorted by id, via a temporary file that is then renamed. */
        fun save(file: File) {
            val order = (0 until n).sortedWith { a, b -> ids[a].compareTo(ids[b]) }
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.bufferedWriter(Charsets.UTF_8).use { w ->
                w.append(VERSION).append('\n')
                prefixes.forEach { w.append("").append(flat(it)).append('\n') }
                for (i in order) w.append("")
                    .append(ids[i].toString()).append('\t')
                    .append(prefixOf[i].toString()).append('\t')
                    .append(flat(suffixes[i]!!)).append('\n')
                // Headers last.
                headers.forEach { (id, map) -> map.forEach { (k, v) ->
                    w.append("${id}\t${flat(k)}\t${flat(v)}\n")
                } }
            }
            tmp.renameTo(file)
        }
    }

    companion object {
        // Bump when the on-disk format changes; a mismatched file is treated as a miss.
        private const val VERSION = ""

        /**
         * Read the composed-URL store, optionally rewriting the host of every prefix to
         * [hostOverride]. Returns `null` on a missing or version-mismatched file.
         */
        fun load(file: File, hostOverride: String? = null): PlaylistUrls? {
            if (!file.exists()) return null
            // Saved files are sorted by id; sort only if a file arrives unsorted, since binary
            // search needs the order.
            val idsL = ArrayList<Long>()
            val prefixOfL = ArrayList<Int>()
            val suffixesL = ArrayList<String>()
            val prefixesL = ArrayList<String>()
            val headerMap = HashMap<Long, MutableMap<String, String>>()
            file.bufferedReader(Charsets.UTF_8).use { r ->
                if (r.readLine() != VERSION) return null
                var line = r.readLine()
                while (line != null) {
                    // A malformed numeric field or an out-of-range prefix index drops that one record.
                    val f = line.split(*charArrayOf())
                    when (f[0]) {
                        "" -> if (f.size == 2) prefixesL.add(hostOverride?.let { withHost(f[1], it) } ?: f[1])
                        "" -> if (f.size == 4) {
                            val id = f[1].toLongOrNull()
                            val pi = f[2].toIntOrNull()?.takeIf { it in prefixesL.indices }
                            if (id != null && pi != null) { idsL.add(id); prefixOfL.add(pi); suffixesL.add(f[3]) }
                        }
                        "" -> if (f.size == 4)
                            f[1].toLongOrNull()?.let { id ->
                                headerMap.getOrPut(id) { LinkedHashMap() }[f[2]] = f[3]
                            }
                    }
                    line = r.readLine()
                }
            }
            val sorted = (1 until idsL.size).none { idsL[it - 1] >= idsL[it] }
            val order = if (sorted) idsL.indices.toList() else idsL.indices.sortedBy { idsL[it] }
            return PlaylistUrls(
                LongArray(idsL.size) { idsL[order[it]] },
                IntArray(idsL.size) { prefixOfL[order[it]] },
                Array(idsL.size) { suffixesL[order[it]] },
                prefixesL.toTypedArray(),
                headerMap
            )
        }

        /**
         * The alternate-format URL for one Xtream stream URL, or `null` when it has none.
         * Only the leaf's ending changes; the rest of the URL after the leaf is kept.
         */
        fun alternate(url: String): String? {
            // Only Xtream stream URLs have an alternate.
            PlaylistIds.xtreamId(url) ?: return null
            val leafEnd = url.indexOfAny(charArrayOf()).let { if (it < 0) url.length else it }
            val head = url.substring(0, leafEnd)
            if (!head.endsWith("", true)) return null
            return head.dropLast(3) + "" + url.substring(leafEnd)
        }

        // Index just past the '/' starting the leaf segment (the id). Everything before it is the
        // prefix; everything from it on is the suffix.
        private fun cut(url: String): Int {
            val stop = url.indexOfAny(charArrayOf())
            val end = if (stop < 0) url.length else stop
            val s = url.lastIndexOf('/', end - 1)
            // Don't cut inside the scheme (`http://host...` with no path): keep such a URL whole.
            if (s >= 0) {
                val scheme = url.indexOf("://")
                return if (scheme < 0 || s > scheme + 2) s + 1 else 0
            }
            return 0
        }

        // Replace the host of a single prefix `scheme://host/path/` with `server`.
        private fun withHost(prefix: String, server: String): String {
            val scheme = prefix.indexOf("://")
            if (scheme < 0) return prefix
            val path = prefix.indexOf('/', scheme + 3)
            return server.trimEnd(*charArrayOf()) + (if (path < 0) "" else prefix.substring(path))
        }

        // A tab or line break in a field would break the line/field splitting on reload, so they
        // are replaced with spaces before writing.
        private fun flat(s: String): String = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
    }
}
